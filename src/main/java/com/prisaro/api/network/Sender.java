/*
 * Accepts outgoing messages, as objects or raw bytes, and close requests.
 */
package com.prisaro.api.network;

public interface Sender {
    public void messageToSend(Object object);
    public void messageToSend(byte[] array);
    public void requestClose();
}
