/*
 * Runs a send-only TCP server that pushes each message to every connected client. The accept loop
 * in connect wraps each socket in a WriterConnection paired with its own Writer task on a cached
 * pool. messageToSend copies the message into the shared dataForWriters under the write lock, then
 * calls dataAvailable on each live connection's Writer, which enqueues that array under the read
 * lock. Each Writer takes from its own queue and frames the bytes onto its socket, so a slow
 * client delays only its own queue. init sets the log level and runs connect on the pool.
 */
package com.prisaro.api.network.tcp;

import com.prisaro.api.network.Sender;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendingServer implements Sender, Runnable {

    private final int port;
    private ServerSocket socket;
    private ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Copy-on-write, so messageToSend can iterate while the accept loop adds and removes
     * connections.
     */
    private final List<WriterConnection> connections = new CopyOnWriteArrayList<WriterConnection>();
    /**
     * Scratch list used only by the accept loop's cleanup pass and cleared after each pass.
     */
    private List<WriterConnection> toRemove = new LinkedList<WriterConnection>();

    private volatile boolean requestClose = false;

    private static final Logger log = Logger.getLogger(SendingServer.class.getName());
    /**
     * Applied in init, which hides the info and fine messages logged here.
     */
    private static Level LOG_LEVEL = Level.WARNING;
    /**
     * Default port
     */
    public static final int DEFAULT_PORT = 9091;
    /**
     * Socket buffer size
     */
    public static final int SOCKET_BUFFER = 0;
    
    /**
     * Holds the latest message copy. Each messageToSend replaces it with a new array, so arrays
     * already queued by Writers are not changed by later messages.
     */
    private byte[] dataForWriters = null;
    /**
     * The write lock guards replacing dataForWriters; read locks let several Writers read the
     * reference at the same time.
     */
    private ReentrantReadWriteLock writersDataLock = new ReentrantReadWriteLock();

    /**
     * Creates server at specified port
     *
     * @param port Port to listen at
     */
    public SendingServer(int port) {
        this.port = port;
        
    }

    public void init() {
        
        // Submitting this makes a pool thread call run, and run calls connect; init itself returns
        // at once.
        log.setLevel(LOG_LEVEL);
        
        exec.submit(this);
        
    }

    public void connect() {
        try {
            log.entering(null, "connect");
            socket = new ServerSocket(port);
            // The timeout lets the loop recheck requestClose without waiting for a client.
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

                WriterConnection conn = new WriterConnection(c++, sckt, new BufferedOutputStream(sckt.getOutputStream()), sckt.getInputStream());
                
                
                // The Writer is attached before it runs and before the connection is listed, so a
                // listed connection always has a Writer to notify.
                Writer w = new Writer(conn);
                conn.setWriter(w);
                
                
                exec.execute(w);
                
                // Listed only after its Writer is running, so messageToSend reaches the client
                // from its next message on.
                connections.add(conn);                

                log.info("Executing writer");

            } catch (SocketTimeoutException ex) {
                log.log(Level.FINE, null, ex);
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
            }

            // Runs after every accept or timeout, closing connections that are not OK and removing
            // them with one removeAll.
            log.info("Starting clean up - " + connections.size() + " connections.");
            for (WriterConnection conn : connections) {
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
        log.info("Shutdown");
        try {
            socket.close();
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        for (Connection conn : connections) {
            conn.close();
        }

        // Waits up to 5 seconds for Writers; shutdownNow then interrupts any still running, such
        // as a Writer blocked in take.
        exec.shutdown();
        try {
            exec.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        if (!exec.isTerminated()) {
            exec.shutdownNow();
        }
    }

    /**
     * Sends message
     *
     * @param data
     */
    @Override
    public void messageToSend(byte[] data) {
        
        // The copy means the caller may reuse or change data after this returns without affecting
        // what clients receive.
        writersDataLock.writeLock().lock();
        try {
            dataForWriters = new byte[data.length];
            System.arraycopy(data, 0, dataForWriters, 0, data.length);
        } finally {
            writersDataLock.writeLock().unlock();
        }
        
        log.entering(null, "messageToSend");
        // Writers are notified after the write lock is released, and each reads dataForWriters at
        // the moment dataAvailable runs.
        for (WriterConnection conn : connections) {
            // Closed connections and those without a Writer are skipped.
            if (conn.isOK() && conn.getWriter() != null) {
                log.info("Connection " + conn.getId() + ": Sending data...");
                conn.getWriter().dataAvailable();
            }
        }
    }

    @Override
    public void requestClose() {
        log.info("Close requested.");

        requestClose = true;
    }

    /**
     * Only byte arrays can be sent; this overload always throws.
     */
    @Override
    public void messageToSend(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void run() {
        connect();
    }

    /**
     * A Connection that also holds the Writer serving it, so messageToSend can reach each client's
     * queue.
     */
    private static class WriterConnection extends Connection {

        private Writer w;
        
        public WriterConnection(int i, Socket sckt, BufferedOutputStream bufferedOutputStream, InputStream inputStream) throws IOException {
            super(i, sckt, bufferedOutputStream, inputStream);
        }

        public Writer getWriter() {
            return w;
        }

        public void setWriter(Writer w) {
            this.w = w;
        }
        
    }

    /**
     * Writes data from given queue when written by someone to socket
     * 
     */
    private class Writer implements Runnable {

        private final Connection conn;
        private volatile boolean closeRequest = false;
        private final LinkedBlockingQueue<byte[]> dataToSend = new LinkedBlockingQueue<byte[]>();
        /**
         * Threshold used by dataAvailable: a queue holding more than this many messages is emptied
         * before the next message is added.
         */
        private int MAX_QUEUE_SIZE = 10;

        public Writer(Connection conn) {
            this.conn = conn;
        }

        @Override
        public void run() {
            log.entering("Writer", "run");
            while (!closeRequest && conn.isOK()) {
                // take blocks until dataAvailable enqueues something, so closeRequest and isOK are
                // rechecked only after a message is handled or the thread is interrupted.
                try {
                    // blocking
                    byte[] msg = dataToSend.take();
                    log.info("Going to send a message " + conn.getId() + ": " + msg.length + " bytes for writing.");
                    // An IOException while framing closes this client's connection.
                    conn.getFramer().frameMsg(msg);
                    log.info("Message sent " + conn.getId());
                } catch (IOException ex) {
                    log.log(Level.SEVERE, null, ex);
                    conn.close();
                } catch (InterruptedException ex) {
                    log.log(Level.SEVERE, null, ex);
                }
            }
        }

        public void requestClose() {
            closeRequest = true;
        }

        public void dataAvailable() {
            log.info("Data are available");
            // Drops the backlog instead of letting it grow. With 10 queued, the new item makes 11;
            // the next call sees 11 > 10, clears the queue and enqueues, leaving 1.
            if (dataToSend.size() > MAX_QUEUE_SIZE) {
                log.warning("Writer's queue is full, emptying - Conn:" + conn.getId());
                dataToSend.clear();
            }
            
            // The read lock makes the reference read wait while messageToSend is replacing it. The
            // same array object is queued for every Writer, not copied again.
            writersDataLock.readLock().lock();
            try {
                dataToSend.offer(dataForWriters);
            } finally {
                writersDataLock.readLock().unlock(); 
            }    
        }
    }

}
