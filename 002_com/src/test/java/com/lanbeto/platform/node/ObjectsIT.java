/*
 * Integration tests for references, one-way calls, object streams and type replacement, each
 * running one application from the objects package in a node process and comparing its transcript
 * and, where given, its exit status.
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

/**
 * @ByReference, @Asynchronous and Any, object streams and ObjectMismatchTrigger, and type
 * replacement: small applications (package app.objects) run on the stand-in node.
 */
class ObjectsIT
{
    /**
     * Fully qualified Gadget class name, used in the ReplaceApp argument as name:version and in
     * the expected messages.
     */
    private static final String GADGET = "com.lanbeto.platform.node.app.objects.Gadget";

    @Test
    void byReferenceKeepsCommittedValuesOneWayCallsRunAfterCommitAnyCarriesObjects() throws Exception
    {
        NodeRun run = node("objects.ReferenceApp");
        assertEquals("cache kept any true\nsender done\nping hello 3 4 FAST 7 2 new transaction true\npinged true\n",
                     run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void twoWaySendsAnswerAbortedOneWaysAreDroppedAndByReferenceAbortRestoresTheFirstValue() throws Exception
    {
        NodeRun run = node("objects.CallApp");
        assertEquals("two-way 85 pinned 85\ncache first\nping sent 1 - SLOW 0 0 new transaction true\ncache null\n",
                     run.out(), run.err());
    }

    @Test
    void mismatchTriggerStreamsFieldsAndTheReferenceReattaches() throws Exception
    {
        NodeRun run = node("objects.StreamApp");
        // After the class name come 7, the serialVersionUID the replacement tests below rely on,
        // and the streamed fields, each as a JVM type descriptor and a name: String[] name, int
        // size and Item part.
        assertEquals(GADGET + " 7 [Ljava/lang/String; name, I size, Lcom/lanbeto/platform/node/app/Item; part]\n"
                     + "dial 3 4 true\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void streamFieldsOfWrongNameOrTypeAndUnputFieldsAreRefused() throws Exception
    {
        String out = node("objects.StreamApp", "errors").out();
        // endsWith ignores whatever precedes the errors, but the four refusals must be the last
        // lines and in this order.
        assertTrue(out.endsWith("IOException: putFields not called\n"
                                + "IllegalArgumentException: Cannot convert field size containing type int to a long\n"
                                + "IllegalArgumentException: Field colour is not a valid object field\n"
                                + "IllegalArgumentException: Cannot convert field size containing type "
                                + "java.lang.Integer to a long\n"), out);
    }

    @Test
    void typeReplacementRemovesTheNamedTypesObjectsAndPassesItsVersionAudit() throws Exception
    {
        // The argument's version 7 matches the type's serialVersionUID, so the audit passes, every
        // Gadget is removed and the one Item remains.
        NodeRun run = node("objects.ReplaceApp", GADGET + ":7");
        assertEquals("gadgets 0 items 1\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void typeReplacementFailsOnAnotherVersionAndSkipsTheAuditWhenNotSet() throws Exception
    {
        NodeRun run = node("objects.ReplaceApp", GADGET + ":8");
        // Version 8 differs from 7, so the run ends with status 1 and a message naming both
        // numbers.
        assertEquals(1, run.status());
        assertTrue(run.err().contains("type " + GADGET + " has serialVersionUID 7, not 8"), run.err());
        // Not Set in place of a version skips the audit: the Item objects go and both gadgets
        // stay.
        assertEquals("gadgets 2 items 0\n", node("objects.ReplaceApp", "com.lanbeto.platform.node.app.Item:Not Set").out());
    }
}
