/*
 * Delivers incoming messages, as objects or raw bytes, and close requests.
 */
package com.prisaro.api.network;

public interface Receiver {
    public void messageReceived(Object object);
    public void messageReceived(byte[] array);
    public void requestClose();
}
