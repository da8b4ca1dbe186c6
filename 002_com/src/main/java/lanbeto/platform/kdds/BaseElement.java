/*
 * Managed base of the kdds element classes, which can be built only in-package or by subclasses.
 */
package lanbeto.platform.kdds;

import com.lanbeto.platform.annotation.Managed;

@Managed
class BaseElement {
    protected BaseElement() {
    }

    private static final String _RuntimeType = "kdds::BaseElement";
}
