package com.lanbeto.platform.ktvmadmin;

/**
  Response code passed to a {@code CompletionNotifier.requestComplete()} method.
 */
public enum ResponseCode
{
    ResponseSuccess,
    ResponseFailed;

    /**
     * Looks up by ordinal, so reordering the constants changes the mapping. An x outside 0..1
     * throws.
     */
    private static ResponseCode from_ordinal(int x)
    {
        return ResponseCode.class.getEnumConstants()[x];
    }
}
