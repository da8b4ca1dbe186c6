package com.lanbeto.platform.swbuiltin;

import com.lanbeto.platform.annotation.Managed;

/** Class to build administrative requests/responses
 *
 * The interface provides method of handling both tabular and raw data.
 *
 * Raw data is reported by calling setReport with a byte buffer of data.
 * Tabular reporting is accomplished by first calling setHeader to initialize
 * the columns in the table. After the header has been set, calls to
 * addRecord() will populate records in the report.
 */
@Managed
public class AdminReport
{
    /**
     * Tabular reports need setHeader before any addRecord call. Both methods report success or
     * failure through the swbuiltin Status values Pass and Fail, not by throwing. Raw data goes
     * through setReport as bytes instead. reset discards both the header and the records.
     */
    private final static String _RuntimeType = "swbuiltin::AdminReport";

    /** Returns true if the report has a header set */
    public final native boolean hasHeader();

    /** Returns true if the report has records */
    public final native boolean hasRecords();

    /** Sets the name of the table header data.
     * @param header Table header data.
     */
    public final native Status setHeader(
        final String[] header);

    /** Adds single row to the report; the header must have been set. */
    public final native Status addRecord(
        final String[] record);

    /** Retrieves the report data */
    public final native byte[] getReport();

    /** Set the adminstration report.
     *
     * @param report the report buffer
     */
    public final native void setReport(
        final byte[] report);

    /** Resets the administration report, discarding all data */
    public final native void reset();

    /** Returns the report data.
     * This method returns the object's data transformed into a tabular form
     */
    public final native String[][] getReportData();

    /** Extracts the report header */
    public final native String[] getReportHeader();
}
