package com.prisaro.api.network.udp;

import com.prisaro.api.network.ByteArrayLengthFramer;
import com.prisaro.api.network.Receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UDP datagram receiver with framing enabled and uses java native
 * MulticastSocket.
 *
 *
 */
public class ReceivingUDP implements Runnable {

    public static final int SOCKET_BUFFER_SIZE = 0;
    protected final String address;
    protected volatile boolean closeRequest = false;
    protected boolean isConnected = false;
    protected final int port;
    protected MulticastSocket socket;
    private final static Logger log = Logger.getLogger(ReceivingUDP.class.getName());
    protected final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Receiver receiver;
    private byte[] receivedBuf;
    private final ByteArrayLengthFramer framer;

    /**
     * Initializes UDP Receiver. For a receiver you must provide UDP address for
     * Multicast, and port. To use it, call init(). close by calling requestClose()
     * or destroy
     *
     * @param address udp string address
     * @param port udp port
     * @param r receiver object
     */
    public ReceivingUDP(String address, int port, Receiver r) {
        this.address = address;
        this.port = port;
        receiver = r;
        framer = new ByteArrayLengthFramer();

    }

    /**
     * Does the connection aka creates new and binds socket.
     *
     * @return true if socket was successfully created and bound.
     */
    public boolean connect() {
        InetAddress group;
        try {
            socket = new MulticastSocket(port);
            log.info("Socket SendBuff: "+socket.getSendBufferSize());
            log.info("Socket RecieveBuff: "+socket.getReceiveBufferSize());
            // Each receive blocks at most 3 seconds, so the loop re-checks closeRequest at least
            // that often. The SocketTimeoutException is an IOException, so the loop's IOException
            // handler logs it and the loop goes on.
            socket.setSoTimeout(3000);
            group = InetAddress.getByName(address);
            socket.joinGroup(group);
            log.info("Receiving multicast for group " + address + " on port "
                    + port);
            isConnected = true;
            // The buffer is sized to the sender's MAX_DATAGRAM_SIZE of 1400 bytes. The sender only
            // sends framed messages shorter than that, so each datagram fits.
            receivedBuf = new byte[SendingUDP.MAX_DATAGRAM_SIZE];
            return true;
        } catch (SocketTimeoutException ex) {
            log.info("Connection timeout");
            return false;
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
            log.info("Connection broken");
            return false;
        }
    }

    /**
     * Closes the connection made using connect(). Doesnt stop thread, only
     * closes socket and changes isConnected to false.
     */
    public void disconnect() {
        log.info("Disconnecting");
        isConnected = false;
        if (!(socket == null || socket.isClosed())) {
            socket.close();
        }
    }

    /**
     * Requests close by setting the flag checked in the run() method and stops
     * the executor.
     */
    public void requestClose() {
        closeRequest = true;
        // shutdownNow interrupts the receiving thread. The loop still ends only after the current
        // receive returns or times out.
        exec.shutdownNow();

    }

    /**
     * Submits this receiver to the asynchronous executor.
     */
    public void init() {
        exec.submit(this);
    }

    /**
     * Requests close and waits for finishing all tasks in the executor. Doesnt
     * close the receiver, only the thread.
     */
    public void destroy() {
        requestClose();
        try {
            // Returns after at most 2 seconds, even if run() is still waiting inside receive.
            exec.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(ReceivingUDP.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    @Override
    public void run() {

        log.entering("Receiving client", "run");
        // When connect fails, the close flag is set here, so the receive loop body never runs.
        if (!connect()) {
            requestClose();
        }
        while (!closeRequest) {
            log.info("Waiting for bytes for reading.");
            // The buffer is reused. It is zeroed so bytes from a longer earlier datagram cannot
            // trail a shorter one, because decodeMsg gets the whole buffer rather than
            // packet.getLength() bytes.
            for(int i=0; i<receivedBuf.length;i++) receivedBuf[i]=0;
            DatagramPacket packet = new DatagramPacket(receivedBuf,receivedBuf.length);
                    try {
                        socket.receive(packet);
                        // A datagram that fails to decode with a BufferUnderflowException is
                        // logged and dropped, and the loop keeps receiving.
                        byte[] data = framer.decodeMsg(packet.getData());
                        log.info("Some bytes are available for reading.");
                        //And now lets send this to the receiver
                        if (receiver != null) {
                            log.info("Giving data to the receiver.");
                            receiver.messageReceived(data);
                        }
                    }catch (BufferUnderflowException ex) {
                        log.severe("Probably wrong packet.");
                        log.log(Level.SEVERE, null, ex);
                    }catch (IOException ex) {
                        Logger.getLogger(ReceivingUDP.class.getName()).log(Level.SEVERE,
                                null, ex);
                    }
        }
        // The socket is closed only here, after the loop has ended.
        disconnect();

    }
}
