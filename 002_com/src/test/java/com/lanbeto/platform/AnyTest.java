package com.lanbeto.platform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Any / AnyBuffer round trips of the value kinds they pack without the engine.
 */
class AnyTest
{
    static final String Text = "Gr\u00fc\u00dfe \u65e5\u672c \u2713";

    @Test
    void valuesComeBackAsTheyWent()
    {
        Object[] values = { 7, -8L, (short) 9, 'z', 1.5f, 2.25d, new Date(1234567L), true,
                            (byte) -3, Text };
        for (Object v : values)
        {
            assertEquals(v, new Any(v).get(), "value " + v);
        }
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) new Any(new byte[] { 1, 2, 3 }).get());
        assertEquals(Text, new Any(new Any(Text)).get());
        assertNull(new Any().get());
    }

    @Test
    void stringsDecodeAsUtf8WhateverTheDefaultCharset() throws Exception
    {
        // The default charset is fixed at JVM start, so a child JVM runs main below with another one.
        Process p = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
            AnyTest.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    public static void main(String[] args)
    {
        System.exit(Text.equals(new Any(Text).get()) ? 0 : 1);
    }
}
