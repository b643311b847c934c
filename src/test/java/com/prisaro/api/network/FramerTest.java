/*
 * Checks the stream framers and the packet framer by writing messages into a byte array and
 * reading them back, whole or with the last bytes cut off. A stream that ends between messages
 * gives null, and one that ends inside a message raises EOFException. A bad length or a short
 * packet is refused.
 */
package com.prisaro.api.network;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import org.junit.Test;

public class FramerTest {

    private static byte[] b(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * Exposes what was written except its last cut bytes, so the stream ends early.
     */
    private static ByteArrayInputStream in(ByteArrayOutputStream out, int cut) {
        return new ByteArrayInputStream(out.toByteArray(), 0, out.size() - cut);
    }

    @Test(timeout = 5000)
    public void delimFramerSplitsMessagesAndGivesNullAtTheEnd() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DelimFramer writer = new DelimFramer(null, out);
        // a message may hold a part of the delimiter
        writer.frameMsg(b("a \n"));
        writer.frameMsg(b("b "));
        writer.frameMsg(b("c"));
        DelimFramer reader = new DelimFramer(in(out, 0), null);
        assertArrayEquals(b("a \n"), reader.nextMsg());
        assertArrayEquals(b("b "), reader.nextMsg());
        assertArrayEquals(b("c"), reader.nextMsg());
        assertNull(reader.nextMsg());
    }

    @Test(timeout = 5000)
    public void delimFramerRefusesAMessageHoldingTheDelimiter() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both messages contain the delimiter, and a refused message must leave nothing written to
        // out.
        for (String m : new String[]{"a  \nb", "a   \nb"}) {
            try {
                new DelimFramer(null, out).frameMsg(b(m));
                fail("accepted " + m);
            } catch (IOException ex) {
                assertEquals(0, out.size());
            }
        }
    }

    @Test(timeout = 5000, expected = EOFException.class)
    public void delimFramerRaisesEOFOnAStreamCutInsideAMessage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DelimFramer(null, out).frameMsg(b("msg"));
        // Cutting one byte leaves a message whose delimiter never arrives.
        new DelimFramer(in(out, 1), null).nextMsg();
    }

    @Test(timeout = 5000)
    public void lengthFramerSplitsMessagesAndGivesNullAtTheEnd() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LengthFramer writer = new LengthFramer(null, out);
        writer.frameMsg(b("first"));
        // An empty message must come back as a frame of its own and not be read as the end.
        writer.frameMsg(new byte[0]);
        LengthFramer reader = new LengthFramer(in(out, 0), null);
        assertArrayEquals(b("first"), reader.nextMsg());
        assertArrayEquals(new byte[0], reader.nextMsg());
        assertNull(reader.nextMsg());
    }

    @Test(timeout = 5000)
    public void lengthFramerRaisesEOFOnAStreamCutInsideAFrame() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LengthFramer(null, out).frameMsg(b("msg"));
        // Cut 1 ends inside the payload; cut 5 leaves two bytes, short of the four-byte length
        // seen in the other tests.
        for (int cut : new int[]{1, 5}) {
            try {
                new LengthFramer(in(out, cut), null).nextMsg();
                fail("no EOFException, cut " + cut);
            } catch (EOFException ex) {
            }
        }
    }

    @Test(timeout = 5000, expected = IOException.class)
    public void lengthFramerRefusesANegativeLength() throws IOException {
        // Four 0xFF bytes read as the length -1.
        new LengthFramer(new ByteArrayInputStream(new byte[]{-1, -1, -1, -1}), null).nextMsg();
    }

    @Test(timeout = 5000)
    public void byteArrayLengthFramerDecodesAFrameInALongerPacketAndRefusesOthers() {
        ByteArrayLengthFramer framer = new ByteArrayLengthFramer();
        // The frame is padded with zeros to 20 bytes. Decoding takes only as many bytes as the
        // length it reads and ignores the rest.
        byte[] packet = java.util.Arrays.copyOf(framer.frameMsg(b("msg")), 20);
        assertArrayEquals(b("msg"), framer.decodeMsg(packet));
        // A length of 4 with only 3 bytes after it, a length of -1, and two bytes too short to
        // hold a length all raise BufferUnderflowException.
        for (byte[] bad : new byte[][]{{0, 0, 0, 4, 1, 2, 3}, {-1, -1, -1, -1, 0}, {0, 0}}) {
            try {
                framer.decodeMsg(bad);
                fail("decoded " + java.util.Arrays.toString(bad));
            } catch (java.nio.BufferUnderflowException ex) {
            }
        }
    }
}
