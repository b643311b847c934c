package com.prisaro.api.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>Framer</code> implementation writing the length of a message
 * (4 bytes, big endian) before the message itself.
 *
 * */
public class LengthFramer implements Framer {

    private final DataInputStream in;
    private final DataOutputStream out;

    public LengthFramer(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
    }

    @Override
    public void frameMsg(byte[] message) throws IOException {
        // Frame layout: 4-byte big-endian length, then the bytes. An empty message is four zero
        // bytes.
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    /**
     * @return next message, or null at the end of the stream
     * @throws EOFException when the stream ends inside a message
     * @throws IOException when the length is negative
     */
    @Override
    public byte[] nextMsg() throws IOException {
        // The first byte is read on its own so that a stream ending exactly between frames gives
        // null, while an end anywhere later throws EOFException.
        int first = in.read();
        if (first == -1) {
            return null;
        }
        // Rebuilds the value of writeInt: 0x00 0x00 0x01 0x02 gives 258. A first byte of 0x80 or
        // more gives a negative length.
        int length = first << 24 | in.readUnsignedByte() << 16 | in.readUnsignedShort();
        if (length < 0) {
            throw new IOException("Negative message length: " + length);
        }
        byte[] message = new byte[length];
        in.readFully(message);
        return message;
    }
}
