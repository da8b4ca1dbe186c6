package com.lanbeto.platform.disteng;

/**
 * DEKeyQueryType values. Used to determine the type of key query operation
 * to perform on the distributed objects.
 */
public enum DEKeyQueryType {
    /**
     * Declaration order is the numeric encoding: FindObject is 0 and LoadObjectExtent is 6.
     */
    FindObject,
    FindMin, 
    FindMax, 
    LoadObjectByKey, 
    LoadRange1, 
    LoadRange2,
    LoadObjectExtent;
    /**
     * Only 0 to 6 map to a constant; anything else throws.
     */
    private static DEKeyQueryType from_ordinal(int ordinal) {
        return DEKeyQueryType.class.getEnumConstants()[ordinal];
    }
}
