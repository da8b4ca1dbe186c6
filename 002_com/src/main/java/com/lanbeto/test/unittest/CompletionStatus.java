package com.lanbeto.test.unittest;

/**
 * Test status
 */
public enum CompletionStatus {
    /** Test finished */
    Finished,

    /** Test running */
    Running,

    /** Test failed */
    Failed;

    /**
     * Maps an ordinal to its constant. Reordering the constants changes the mapping.
     */
    private static CompletionStatus from_ordinal(int ordinal) {
        return java.util.Arrays.asList(CompletionStatus.class.getEnumConstants()).get(ordinal);
    }
}
