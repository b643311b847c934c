package com.prisaro.api.network;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Frames one message into one datagram: the length of the message (4 bytes, big endian)
 * followed by the message. The datagram may be longer than the frame.
 *
 * */
public class ByteArrayLengthFramer {

    public byte[] frameMsg(byte[] message) {
        return ByteBuffer.allocate(4 + message.length).putInt(message.length).put(message).array();
    }

    /**
     * @param packet datagram's data starting with a frame
     * @return the framed message
     * @throws BufferUnderflowException when the packet does not hold a frame
     */
    public byte[] decodeMsg(byte[] packet) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        int length = bb.getInt();
        if (length < 0 || length > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] message = new byte[length];
        bb.get(message);
        return message;
    }
}
