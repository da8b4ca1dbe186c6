/*
 * Checks the admin protocol's byte layout in both directions. Requests are built with Request,
 * encoded, and read back field by field with DataInputStream. Replies are written by hand in reply
 * and passed to Response.decode, and the test then checks the parsed type, status, messages and
 * versions. A string on the wire is an 8-byte big-endian length followed by its bytes; str reads
 * that form and reply writes it. Every request starts with the ASCII header, a one-entry metadata
 * map holding version "2" and a one-byte message token, and afterHeader checks all of these before
 * a test reads the body.
 */
package com.lanbeto.platform.management;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbeto.platform.management.protocol.Message;
import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The switchadmin wire shapes of the admin protocol: requests as the client encodes them,
 * replies as the admin service sends them.
 */
class ProtocolTest
{
    /**
     * The long length is cast to int, so it must fit in an int; the bytes are decoded as UTF-8.
     */
    private static String str(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[(int) in.readLong()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * encode must run before getEncodedRequest. The stream is returned just past the token, so the
     * caller reads only the body for that message type.
     */
    private static DataInputStream afterHeader(Request request, byte token) throws IOException
    {
        request.encode();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request.getEncodedRequest()));
        // The header's byte count equals its character count because it is ASCII.
        byte[] header = new byte["switchadmin:".length()];
        in.readFully(header);
        assertEquals("switchadmin:", new String(header, StandardCharsets.US_ASCII));
        // Metadata count 1, then the key and the value as two strings.
        assertEquals(1, in.readLong());
        assertEquals("version", str(in));
        assertEquals("2", str(in));
        assertEquals(token, in.readByte());
        return in;
    }

    @Test
    void requestEncoding() throws IOException
    {
        // Execute is token 2. Its body is the target, the command, a count of global parameters
        // (here 0), then the count and pairs of command parameters.
        Request execute = new Request("jvm", "execute", Protocol.MessageType.Execute);
        execute.addCommandParameter("name", "A");
        execute.addCommandParameter("targetdata", ByteBuffer.wrap(new byte[] {0, 1, 2}));
        DataInputStream in = afterHeader(execute, (byte) 2);
        assertEquals("jvm", str(in));
        assertEquals("execute", str(in));
        assertEquals(0, in.readLong());
        assertEquals(2, in.readLong());
        // The loop does not rely on parameter order; it picks the expected bytes by name. The
        // String "A" is encoded as the single byte 'A', and the ByteBuffer as its raw bytes 0, 1,
        // 2.
        for (int i = 0; i < 2; i++)
        {
            String name = str(in);
            byte[] value = new byte[(int) in.readLong()];
            in.readFully(value);
            assertArrayEquals(name.equals("name") ? new byte[] {'A'} : new byte[] {0, 1, 2}, value, name);
        }
        // A trailing zero count closes the execute body, and read() returning -1 shows that
        // nothing follows it.
        assertEquals(0, in.readLong());
        assertEquals(-1, in.read());

        // Poll is token 9. Its body holds only the global parameters copied from the execute
        // request, then the command id. The empty target and the command name "x" do not appear.
        Request poll = new Request("", "cmd-7", Protocol.MessageType.Poll);
        Request global = new Request("jvm", "x", Protocol.MessageType.Execute);
        global.addGlobalParameter("user", "u");
        poll.setGlobalParameters(global);
        in = afterHeader(poll, (byte) 9);
        assertEquals(1, in.readLong());
        assertEquals("user", str(in));
        assertEquals("u", str(in));
        assertEquals("cmd-7", str(in));
        assertEquals(-1, in.read());
    }

    /** One reply frame: ready header, metadata pairs, then the token and its body. */
    private static byte[] reply(byte token, String commandId, int complete, int status, String message)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBytes keeps only the low byte of each char, so reply works only with ASCII text.
        out.writeBytes("<ready>\r\nswitchadmin:");
        out.writeLong(1);
        for (String s : new String[] {"version", "2"})
        {
            out.writeLong(s.length());
            out.writeBytes(s);
        }
        out.writeByte(token);
        // A result (token 3) carries the command id, the completion flag, the status and a further
        // int 500 that the test never asserts, then one message string.
        if (token == 3)
        {
            out.writeLong(commandId.length());
            out.writeBytes(commandId);
            out.writeInt(complete);
            out.writeInt(status);
            out.writeInt(500);
        }
        else
        {
            // Any other token is written as a count of 2 followed by "3" and "4". For the version
            // fault, the test expects these to come after the header's "2".
            out.writeLong(2);
        }
        for (String s : token == 3 ? new String[] {message} : new String[] {"3", "4"})
        {
            out.writeLong(s.length());
            out.writeBytes(s);
        }
        return bytes.toByteArray();
    }

    @Test
    void resultDecoding() throws Exception
    {
        // The message holds tag pairs. parseResultMessage returns the first match,
        // parseResultMessageMultiple returns every match in order, and null means the tag is
        // absent. The error on node B does not change the status of 0.
        Response response = new Response(Utils.getOutput());
        response.decode(reply((byte) 3, "cmd-1", 1, 0,
            "<application>app</application><noderesult><nodename>A</nodename></noderesult>"
            + "<noderesult><nodename>B</nodename><error>boom</error></noderesult>"));
        response.validate();
        assertEquals(Protocol.MessageType.Result, response.getMessageType());
        assertEquals("cmd-1", response.getCommandIdentifier());
        assertEquals(Protocol.StatusOk, response.getStatus());
        assertEquals("app", response.parseResultMessage("application"));
        assertEquals(List.of("A", "B"), response.parseResultMessageMultiple("nodename"));
        assertEquals(null, response.parseResultMessage("exitvalue"));

        Response failed = new Response(Utils.getOutput());
        failed.decode(reply((byte) 3, "cmd-2", 1, 42, "no such jvm"));
        assertEquals(42, failed.getStatus());
        // A nonzero status makes verifyRequestSucceeded throw, and the exit code carries that
        // status (42).
        FatalError error = assertThrows(FatalError.class, () -> new Client().verifyRequestSucceeded(failed));
        assertEquals(42, error.getExitCode());

        Response incomplete = new Response(Utils.getOutput());
        // A completion field of 0 decodes to IncompleteFlag, and validate rejects it.
        incomplete.decode(reply((byte) 3, "cmd-3", 0, 0, ""));
        assertEquals(Protocol.IncompleteFlag, incomplete.getCompletionFlag());
        assertThrows(FatalError.class, incomplete::validate);

        Response fault = new Response(Utils.getOutput());
        // commandId and message are null, which is allowed because the token-8 branch never reads
        // them.
        fault.decode(reply((byte) 8, null, 0, 0, null));
        assertEquals(Protocol.MessageType.VersionFault, fault.getMessageType());
        assertEquals(List.of("2", "3", "4"), fault.getVersions());
        assertThrows(FatalError.class, fault::validate);
    }

    @Test
    void coordinatorReplies() throws Exception
    {
        Response response = new Response(Utils.getOutput());
        // A coordinator reply is plain tagged text with no binary header; the hex code 0x10 is
        // parsed as 16.
        response.decode(("<ready>\r\n<error><code>0x10</code><message>spec not found</message></error>\r\n"
            + "</ready>\r\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(Protocol.StatusFailed, response.getStatus());
        Message message = response.getMessages().get(0);
        assertEquals(Message.Status.ERROR, message.status);
        assertEquals(16, message.code);
        assertEquals("spec not found", message.message);

        // an error before an info is kept, and the reply fails
        response = new Response(Utils.getOutput());
        response.decode(("<ready>\r\n<error><code>1</code><message>bad</message></error>"
            + "<info><code>2</code><message>done</message></info>\r\n</ready>\r\n").getBytes(StandardCharsets.US_ASCII));
        // The error makes the reply fail, and the info that follows it is kept as a second
        // message.
        assertEquals(Protocol.StatusFailed, response.getStatus());
        assertEquals(2, response.getMessages().size());

        // Input matching neither form is rejected with DataError.
        assertThrows(Protocol.DataError.class,
            () -> new Response(Utils.getOutput()).decode("garbage".getBytes(StandardCharsets.US_ASCII)));
    }
}
