package com.prisaro.api.network.tcp;

import com.prisaro.api.network.Framer;
import com.prisaro.api.network.LengthFramer;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the TCP clients: connects to a server and frames the messages with LengthFramer.
 * Subclasses do their work in run() until closeRequest is set.
 */
public abstract class NetworkClient implements Runnable {

    private static final Logger log = Logger.getLogger(NetworkClient.class.getName());
    /**
     * Time to wait before trying to connect again (ms)
     */
    public static final int RECONNECT_TIMEOUT = 3000;
    private final String address;
    private final int port;
    private Socket socket;
    protected Framer framer;
    protected volatile boolean closeRequest = false;

    public NetworkClient(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Connects to the server.
     * @return true if connected
     */
    public boolean connect() {
        try {
            socket = new Socket(address, port);
            framer = new LengthFramer(socket.getInputStream(), socket.getOutputStream());
            log.info("Connected to " + address + ":" + port);
            return true;
        } catch (IOException ex) {
            log.log(Level.WARNING, "Cannot connect to " + address + ":" + port, ex);
            return false;
        }
    }

    /**
     * Closes the connection made using connect(). Doesnt stop thread.
     */
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
            }
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Requests close by setting the flag checked in the run() method.
     */
    public void requestClose() {
        closeRequest = true;
    }
}
