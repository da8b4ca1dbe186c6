/*
 * Holds one message's severity, text and numeric code in public mutable fields, and prints all
 * three in one line for logs.
 */
package com.lanbeto.platform.management.protocol;

public class Message {
    public enum Status {OK, WARNING, ERROR}

    public Status status;
    public String message;
    public int code;

    @Override
    public String toString() {
        return "Message{" +
                "status = " + status +
                ", message = " + message +
                ", code = " + code +
                '}';
    }
}
