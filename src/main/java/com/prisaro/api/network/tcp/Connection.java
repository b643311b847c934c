/*
 * Holds one client's socket, the streams passed in with it, and a LengthFramer built over those
 * same streams. Framed and raw traffic therefore share the same streams. isOK reports only local
 * socket state, and close turns an IOException into a log entry.
 */
package com.prisaro.api.network.tcp;

import com.prisaro.api.network.Framer;
import com.prisaro.api.network.LengthFramer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one client connection data
 */
public class Connection {

    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;
    private final Framer framer;
    // unique
    private final int id;

    public Connection(int id, Socket s, OutputStream out, InputStream in) throws IOException {
        this.id = id;
        socket = s;
        this.in = in;
        this.out = out;
        // The framer wraps the given streams, so anything it writes goes to the same stream that
        // getOut returns.
        framer = new LengthFramer(in, out);
    }

    public InputStream getIn() {
        return in;
    }

    public OutputStream getOut() {
        return out;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isOK() {
        // This is true only while the socket has connected, is not closed and neither direction is
        // shut down. It reads local state only, so a peer's close may go unseen until a read or
        // write fails.
        return socket.isConnected()
                && !socket.isClosed()
                && !socket.isInputShutdown()
                && !socket.isOutputShutdown();
    }

    public Framer getFramer() {
        return framer;
    }

    public void close() {
        try {
            // A failure to close is logged at SEVERE and swallowed, so callers cannot tell that it
            // happened.
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(Connection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public int getId() {
        return id;
    }
}
