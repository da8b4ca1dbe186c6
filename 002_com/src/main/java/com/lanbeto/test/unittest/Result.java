package com.lanbeto.test.unittest;

/**
 * Result of a test.
 */
public enum Result {
    /** Test passed */
    Pass,

    /** Test failed */
    Fail;

    /**
     * Maps an ordinal to its constant. Reordering Pass and Fail changes the mapping.
     */
    private static Result from_ordinal(int ordinal) {
        return java.util.Arrays.asList(Result.class.getEnumConstants()).get(ordinal);
    }
}
