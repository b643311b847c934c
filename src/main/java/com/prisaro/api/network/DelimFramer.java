package com.prisaro.api.network;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>Framer</code> implementation using a specific byte sequence as
 * the delimiter to mark the end of a message.
 *
 * */
public class DelimFramer implements Framer {

    private final InputStream in;
    /**
     * The frame ends with two spaces and a newline. A message containing that sequence is refused.
     */
    private byte[] DELIMITER = new byte[]{(byte) ' ', (byte) ' ', (byte) '\n'};
    private final OutputStream out;

    public DelimFramer(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void frameMsg(byte[] message) throws IOException {
        int c = 0;
        for (byte b : message) {
            // c counts how many delimiter bytes in a row have matched so far.
            if (b == DELIMITER[c]) {
                c++;
                if (c == DELIMITER.length) {
                    throw new IOException("Message contains delimiter");
                }
            } else if (b != DELIMITER[0] || c != DELIMITER.length - 1) {
                // a space after two spaces keeps them as the delimiter's start
                c = 0;
            }
        }
        // Message is fine - write and add delimiter
        out.write(message);
        out.write(DELIMITER);
        out.flush();
    }

    @Override
    public byte[] nextMsg() throws IOException {
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        int nextByte;
        int c = 0;
        // Read until EOF or a complete delimiter
        while ((nextByte = in.read()) != -1) {
            // Bytes of a partial match are held back until the match completes or fails.
            if (nextByte == DELIMITER[c]) {
                c++;
                if (c == DELIMITER.length) {
                    // An empty frame returns an empty array. Null comes only at end of stream.
                    return messageBuffer.toByteArray();
                }
            } else if (nextByte == DELIMITER[0] && c == DELIMITER.length - 1) {
                // a space after two spaces: the first one is the message's, the last two may start the delimiter
                messageBuffer.write(nextByte);
            } else {
                //write what maybe delimiter
                for (int i = 0; i < c; i++) {
                    // The partial match was not the delimiter, so its bytes belong to the message.
                    messageBuffer.write(DELIMITER[i]);
                }
                // Write valid byte to message
                messageBuffer.write(nextByte);
                c = 0;
            }
        }

        // End of stream with nothing buffered means no more messages. Buffered bytes without a
        // delimiter are an error.
        if (messageBuffer.size() == 0) {
            return null;
        } else {
            throw new EOFException("Non-empty message without delimiter");
        }
    }
}
