/*
 * Defines the wire format that requests and responses share: message kinds, the one-byte tokens
 * that tag them, status and completion flag values, the version name/value pair, and an eight-byte
 * big-endian length codec. Request writes every count and string-length prefix through
 * encodeLength, and Response reads them back with decodeLength, so both sides depend on the same
 * field width and byte order.
 */
package com.lanbeto.platform.management.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Protocol contains the common information between Request and Response classes
 */
public class Protocol {
    /**
     * Messages sent to and from the client.
     */
    public static enum MessageType {
        GetTargetList,
        Help,
        Execute,
        DeployToCachedEngine,
        Poll,
        Result,
        TabularData,
        NeedResourceData,
        VersionFault
    }

    /**
     * Protocol tokens.
     */
    protected static final byte GetTargetListToken = 0;
    protected static final byte HelpToken = 1;
    protected static final byte ExecuteToken = 2;
    protected static final byte ResultToken = 3;
    protected static final byte TabularDataToken = 4;
    protected static final byte ResultSetToken = 5;
    protected static final byte RowToken = 6;
    protected static final byte NeedResourceDataToken = 7;
    protected static final byte VersionFaultToken = 8;
    protected static final byte PollToken = 9;
    /**
     * Byte size of the length field.
     */
    public static final int LengthSize = 8;
    /**
     * These are the values of the four-byte completion and status fields in a decoded result; any
     * completion value other than 1 counts as not complete.
     */
    public static final int CompleteFlag = 1;
    public static final int IncompleteFlag = 0;
    public static final int StatusOk = 0;
    public static final int StatusFailed = 1;

    protected Protocol(MessageType messageType) {
        this.messageType = messageType;
    }

    protected static final ByteOrder NetworkByteOrder = ByteOrder.BIG_ENDIAN;

    public static class DataError extends Exception {
        private static final long serialVersionUID = 111L;

        public DataError(String s) {
            super(s);
        }
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * Sent as the only metadata pair after each request header; a response is expected to list
     * this value among its versions.
     */
    protected static final String VersionName = "version";
    protected static final String VersionValue = "2";

    private MessageType messageType;

    /**
     * Copies the bytes into a zeroed eight-byte buffer and reads them as a signed long, e.g. 00 00
     * 00 00 00 00 01 2C gives 300.
     */
    public static long decodeLength(byte[] buf) {
        assert buf.length == LengthSize : buf.length;
        byte locbuf[] = {0, 0, 0, 0, 0, 0, 0, 0};
        ByteBuffer bb = ByteBuffer.wrap(locbuf);
        bb.order(NetworkByteOrder);
        bb.put(buf);
        return bb.getLong(0);
    }

    /**
     * Writes the value most significant byte first into a new array, so each call returns its own
     * eight bytes.
     */
    public static byte[] encodeLength(long length) {
        final byte[] buf = {0, 0, 0, 0, 0, 0, 0, 0};
        final ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(NetworkByteOrder);
        bb.putLong(length);
        final byte[] ba = bb.array();
        assert ba.length == Protocol.LengthSize : ba.length;
        return ba;
    }

    public static final String StartReady = "<ready";

}
