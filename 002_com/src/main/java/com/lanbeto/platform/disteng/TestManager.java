package com.lanbeto.platform.disteng;

import com.lanbeto.platform.annotation.Managed;

/**
 * Distribution engine test manager.
 * <p>
 * The <code>disteng::TestManager</code> class performs distribution specific
 * things that whitebox doesn't have. For example, the test manager can 
 * start the distribution engine.
 */
@Managed
public class TestManager {
    /**
     * Nothing in this class reads this constant; it follows the '::' naming pattern of the other
     * managed classes.
     */
    private static final String _RuntimeType = "disteng::TestManager";
    
    /**
     * Starts the distribution engine manually. It exists to allow
     * applications to test internal communication states when needed.
     */
    public final native void startDistribution();
}
