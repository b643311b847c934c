/*
 * Keeps a TCP client connection up and writes queued messages to it from one run loop. submit adds
 * byte arrays to an unbounded queue, and run takes them one at a time and frames them onto the
 * connection. When not connected, or after a write fails, run disconnects, sleeps
 * RECONNECT_TIMEOUT and calls connect again, so messages submitted meanwhile wait in the queue.
 */
package com.prisaro.api.network.tcp;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendingClient extends NetworkClient {

    private static final Logger log = Logger.getLogger(SendingClient.class.getName());

    /**
     * Unbounded, so producers never block; run is the only consumer here.
     */
    private final BlockingQueue<byte[]> dataToSend = new LinkedBlockingQueue<byte[]>();


    public SendingClient(String address, int port) {
        super(address, port);


    }


    @Override
    public void run() {
        log.entering("Sending client", "run");
        while (!closeRequest) {
            if (isConnected()) {
                try {
                    // blocking
                    byte[] msg = dataToSend.take();
                    framer.frameMsg(msg);
                } catch (IOException ex) {
                    Logger.getLogger(SendingClient.class.getName()).log(Level.SEVERE, null, ex);
                    disconnect();
                } catch (InterruptedException ex) {
                    Logger.getLogger(SendingClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                disconnect();
                try {
                    Thread.sleep(RECONNECT_TIMEOUT);
                } catch (InterruptedException ex) {
                    Logger.getLogger(SendingClient.class.getName()).log(Level.SEVERE, null, ex);
                }
                connect();
            }
        }
    }


    public void submit(byte[] data) {
        // offer on an unbounded queue always succeeds, so its result is ignored.
        dataToSend.offer(data);
    }

}
