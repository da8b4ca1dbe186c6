package com.lanbeto.test.management;

/**
 * Possible states that configuration instances can have within the
 * engine.
 *
 */
public enum ConfigurationState {
    /** All instances of the configuration object are active */
    Active,
    
    /** The configuration is not active */
    Inactive
};
