package com.prisaro.api.network;

import java.io.IOException;

/**
 * Interface framing algorithm for networks transmitting streams of bytes as <code>byte[]</code>.<br>
 * Message framing is implemented by two methods <code>frameMsg</code> and <code>nextMsg</code>.<br>
 * After implementation, content transmitted to these methods should be checked and prepared for the network<br>
 * so it could decode them properly. One of the reasons is, that some protocols like TCP are streams of bytes,<br>
 * so there is a chance read and write operations will not be matched up. In other words one write operation<br>
 * on the client may actually cause two read operations on the server.<br>
 * Byte[] transmitted to methods of any algorithm implementing this interfcae<br>
 * will be returned in one buffer similar as it was given to <code>frameMsg</code><b>
 * @see: LengthFramer, DelimFramer
 */
public interface Framer {
    /**
     * Writes message to underlying stream<br>
     * Message is represented as single byte array, but actual size of data on the wire can vary
     */
    public void frameMsg(byte[] message) throws IOException;
    /**
    * Helper method to retrieve next message from underlying input stream<br>
    * Implements algorithm to determine and return single byte[] representing single message<br>
    * This may require multiple to <code>read()</code> from the stream or a single <code>read()</code><br>
    * to consume more than one message
    */ 
    public byte[] nextMsg() throws IOException;
}
