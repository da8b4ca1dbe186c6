package com.lanbeto.platform.management;

//
//  Class to help us manage nodes.  We're designed to hold just enough
//  information to be able to run a single command on a single node and
//  get the results back in the caller.
class Node {
    //
    //  The node name
    private String m_name;

    //
    //  Output from our node
    private final StringBuilder m_output;

    /**
     * An unnamed node prints its output unprefixed in displayOutput.
     */
    Node() {
        m_output = new StringBuilder();
    }

    Node(String name) {
        assert(null != name);
        m_name = name;
        m_output = new StringBuilder();
    }

    void printNodeOutput(String output) {
        assert(output.length() > 0);
        // split drops trailing empty strings. For a node named n, "a\nb\n" prints "[n] a" and "[n]
        // b".
        String[] lines = output.split("\n");
        for (String line: lines) {
            System.out.println("["+m_name+"] "+line);
        }
    }

    //
    //  Method display output from a parallel local execution of one of
    //  our nodes.  We alter our display slightly to add the name of the
    //  node whose output is being dumped to stdout.
    void displayOutput(String output) {
        // Null or empty output is neither printed nor buffered, which also keeps printNodeOutput's
        // non-empty assertion true.
        if ((null == output) || (output.length() == 0)) {
            return;
        }

        if (null != m_name) {
            printNodeOutput(output);
        } else {
            System.out.print(output);
        }

        //
        //  Don't forget to add this stuff to our buffer
        m_output.append(output);
    }

    //
    //  Method to get the total length of output returned by this node.
    int getOutputLength() {
        // Counts the characters, in UTF-16 units, of all output passed to displayOutput.
        return m_output.length();
    }

    //
    //  Method to return our name (since we can be a helper for local nodes)
    String getName() {
        return m_name;
    }
}
