/*
 * Subclass of BaseElement that only adds a protected constructor and a type string.
 */
package lanbeto.platform.kdds;

class Entry extends BaseElement {
    protected Entry() {
    }

    private static final String _RuntimeType = "kdds::Entry";
}
