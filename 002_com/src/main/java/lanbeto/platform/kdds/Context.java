/*
 * Subclass of BaseElement that only adds a protected constructor and a type string.
 */
package lanbeto.platform.kdds;

class Context extends BaseElement {
    protected Context() {
    }

    private static final String _RuntimeType = "kdds::Context";
}
