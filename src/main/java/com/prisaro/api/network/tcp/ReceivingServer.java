/*
 * Runs a receive-only TCP server. The accept loop in start takes clients on one port, gives each
 * socket a pooled Reader that reads framed messages and forwards them to an optional Receiver, and
 * periodically drops connections whose isOK is false. init sets the logger level and submits the
 * server itself to the same cached pool, so start runs on a pool thread and init returns at once.
 * requestClose sets a volatile flag that the loop rechecks whenever accept returns or times out (3
 * seconds). Shutdown then closes the socket and all connections and stops the pool.
 */
package com.prisaro.api.network.tcp;

import com.prisaro.api.network.Receiver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReceivingServer implements Runnable {

    private final int port;
    private ServerSocket socket;
    /**
     * Runs both the server's own accept loop, submitted by init, and every Reader.
     */
    private ExecutorService exec = Executors.newCachedThreadPool();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /**
     * Scratch list touched only by the accept loop during cleanup.
     */
    private List<Connection> toRemove = new LinkedList<Connection>();
    private final Receiver receiver; // != null object will receive messages

    /**
     * Volatile because requestClose runs on a different thread from the loop that polls it.
     */
    private volatile boolean requestClose = false;

    private static final Logger log = Logger.getLogger(ReceivingServer.class.getName());
    /**
     * Applied in init; after that, the info and fine messages logged here are suppressed.
     */
    private static Level LOG_LEVEL = Level.WARNING;
    /**
     * Default port
     */
    public static final int DEFAULT_PORT = 9090;
    /**
     * Socket buffer size
     */
    public static final int SOCKET_BUFFER = 0;

    /**
     * Creates server at specified port
     *
     * @param port Port to listen at
     * @param r If not null server gives data from clients to receiver
     */
    public ReceivingServer(int port, Receiver r) {
        this.port = port;
        receiver = r;        
    }

    public void init() {
    
    // Submitting this makes a pool thread call run, which calls start. Calling start directly
    // would instead block the caller until shutdown.
    log.setLevel(LOG_LEVEL);
        
        exec.submit(this);
        
    }

    public void start() {
        try {
            log.entering(null, "connect");
            socket = new ServerSocket(port);
            // The timeout lets the loop notice requestClose even when no client connects.
            socket.setSoTimeout(3000); // 3 sec
            System.out.println("Server ReceiveBuff: " + socket.getReceiveBufferSize());

        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
            return;
        }

        // Ids start at 0 and grow by one per accepted client.
        int c = 0;
        while (!requestClose) {
            log.fine("Waiting for connection.");
            try {
                // blocks
                Socket sckt = socket.accept();


                System.out.println("ReceiveBuff: " + sckt.getReceiveBufferSize());
                
                System.out.println("SendBuff: " + sckt.getSendBufferSize());

                log.info("Client connected.");

                // Buffered output: bytes reach the socket only on a flush or when the buffer
                // fills.
                Connection conn = new Connection(c++, sckt, new BufferedOutputStream(sckt.getOutputStream()), sckt.getInputStream());
                

                Reader r = new Reader(conn, receiver);
                // The Reader starts before the connection is listed, so it can already deliver
                // messages before cleanup can see the connection.
                exec.execute(r);
                connections.add(conn);

                log.info("Executing reader");

            } catch (SocketTimeoutException ex) {
                log.log(Level.FINE, null, ex);
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
            }

            // Runs after every accept or timeout, closing connections that report not OK and
            // removing them in one removeAll.
            log.info("Starting clean up - " + connections.size() + " connections.");
            for (Connection conn : connections) {
                if (!conn.isOK()) {
                    log.info("Connection " + conn.getId() + " is broken - removing.");
                    conn.close();
                    toRemove.add(conn);
                }
            }
            connections.removeAll(toRemove);
            log.info("Removed " + toRemove.size() + " connections, " + connections.size() + " remaining.");
            toRemove.clear();

        }
        // Shutdown order: close the listening socket, close every listed connection, then drain
        // the pool.
        log.info("Shutdown");
        try {
            socket.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        for (Connection conn : connections) {
            conn.close();
        }

        exec.shutdown();
        try {
            // Waits up to 5 seconds; tasks still running afterwards are interrupted by
            // shutdownNow.
            exec.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        if (!exec.isTerminated()) {
            exec.shutdownNow();
        }
    }

    /**
     * Sets the flag only; the shutdown itself happens at the end of start.
     */
    public void requestClose() {
        log.info("Close requested.");

        requestClose = true;
    }

    /**
     * Reads data on connection's input and gives them to receiver
     */
    private class Reader implements Runnable {

        private final Connection conn;
        private final Receiver receiver;
        private volatile boolean closeRequest = false;


        public Reader(Connection conn, Receiver r) {
            this.conn = conn;
            receiver = r;
        }

        @Override
        public void run() {
            ReceivingServer.log.entering("Reader", "run");
            // Reads one framed message per pass until a close is requested or the connection stops
            // being OK.
            while (!closeRequest && conn.isOK()) {
                try {
                    // blocking
                    ReceivingServer.log.info("Connection " + conn.getId() + ": waiting for bytes for reading.");

                    byte[] data = conn.getFramer().nextMsg();
                    // Closing before break releases the socket, and the ended stream is not read
                    // again.
                    if (data == null) {
                        // EOS
                        conn.close();
                        break;
                    }

                    ReceivingServer.log.info("Connection " + conn.getId() + ": some bytes are available for reading.");

                    // Without a receiver, messages are read and discarded so the client's stream
                    // keeps draining.
                    if (receiver != null) {
                        ReceivingServer.log.info("Giving data to the receiver.");
                        receiver.messageReceived(data);
                    }
                } catch (IOException ex) {
                    ReceivingServer.log.log(Level.SEVERE, null, ex);
                    conn.close();
                }
            }
        }

        public void requestClose() {
            closeRequest = true;
        }

        
    }

    /**
     * Entry point for the task submitted in init; runs the blocking accept loop.
     */
    @Override
    public void run() {
        start();
    }

}
