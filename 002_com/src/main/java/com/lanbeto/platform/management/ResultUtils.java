/*
 * Turns raw command output bytes into an array of text lines, stored in resultData when run()
 * executes. An empty input gives an empty array. If the first byte is the result-set token, the
 * bytes are parsed as an AdminReport, and the header and each data row are joined with the
 * delimiter. Any other input is decoded as ISO-8859-1 and split into lines on newlines.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.swbuiltin.AdminReport;

import java.nio.charset.Charset;
import java.util.logging.Logger;

/**
 * Utilities to format a byte array as a string array.
 * The byte array may be tabular format text or any of a number of
 * other things.
 */
class ResultUtils extends Transaction {

    ResultUtils(final byte[] results, final String delimiter) {
        m_results = results;
        // A null delimiter falls back to a tab.
        m_delimiter = delimiter == null ? DefaultDelimiter : delimiter;
    }

    protected void run() {
        resultData = formatResults(m_results);
    }

    private String[] formatResults(final byte[] results) {
        // This guard keeps the results[0] check below from failing on an empty array.
        if (results.length == 0) return new String[0]; // no results
        if (results[0] != ResultSetToken) {
            return formatTextResults(new String(results, ResultsCharset));
        } else {
            return formatTabularResults(results);
        }
    }

    private String[] formatTabularResults(final byte[] results) {
        AdminReport report = new AdminReport();
        report.setReport(results);
        String[] header = report.getReportHeader();
        String[][] rd = report.getReportData();
        ManagedObject.delete(report);
        // An empty header yields null rather than an empty array, so callers must handle both null
        // and empty results.
        if (header.length == 0) {
            Logger.getLogger("").fine("Empty result set found");
            return null;
        }

        // There is one slot for the header plus one per data row, so a report with two rows
        // produces three strings.
        String[] result = new String[rd.length + 1];
        int idx = 0;
        StringBuilder buf = new StringBuilder();
        for (String h : header) {
            buf.append(h);
            buf.append(m_delimiter);
        }
        // Removes the trailing delimiter, whatever its length.
        buf.setLength(buf.length() - m_delimiter.length());
        result[idx++] = buf.toString();

        for (String[] row : rd) {
            buf = new StringBuilder();
            for (String s : row) {
                buf.append(s);
                buf.append(m_delimiter);
            }
            // For example, the row {"a","b"} with a tab delimiter builds "a\tb\t" (length 4), and
            // trimming one delimiter leaves "a\tb".
            buf.setLength(buf.length() - m_delimiter.length());
            result[idx++] = buf.toString();
        }
        return result;
    }

    private String[] formatTextResults(final String results) {
        assert results.length() > 0;
        // split drops trailing empty strings, so "x\ny\n" becomes ["x","y"]. A carriage return
        // before each newline stays in the lines.
        return results.split("\n");
    }

    /**
     * Formatted results.
     */
    String[] resultData;

    /**
     * Charset of command results.
     */
    final static Charset ResultsCharset = Charset.forName("ISO-8859-1");

    private byte[] m_results;
    private String m_delimiter;
    /**
     * A leading byte equal to this value marks tabular AdminReport output.
     */
    static private byte ResultSetToken = 0x05;
    static private byte RowToken = 0x06;
    private static final String DefaultDelimiter = "\t";
}
