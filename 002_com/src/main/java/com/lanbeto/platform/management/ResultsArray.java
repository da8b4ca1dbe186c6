package com.lanbeto.platform.management;

import java.io.ByteArrayOutputStream;

/**
 * An array of bytes that grows dynamically.
 */
class ResultsArray extends ByteArrayOutputStream {
    byte[] array() {
        // Returns a copy of everything written so far.
        return toByteArray();
    }

    void put(byte[] array) {
        write(array, 0, array.length);
    }
}
