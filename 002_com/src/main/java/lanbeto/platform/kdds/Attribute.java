/*
 * Subclass of BaseElement that only adds a protected constructor and a type string.
 */
package lanbeto.platform.kdds;

class Attribute extends BaseElement {
    protected Attribute() {
    }

    private static final String _RuntimeType = "kdds::Attribute";
}
