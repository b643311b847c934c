/*
 * Sends byte messages as UDP datagrams to a multicast group. Callers queue arrays with
 * messageToSend, and the task that init submits takes them off a blocking queue, frames each one
 * and sends it while requestClose is false. The socket is created and the group joined at the
 * start of run, and the socket is closed when the loop ends. requestClose both sets the flag and
 * interrupts the worker, so a loop blocked waiting for data can exit.
 */
package com.prisaro.api.network.udp;

import com.prisaro.api.network.ByteArrayLengthFramer;
import com.prisaro.api.network.Sender;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An UDP sender.
 *
 *
 */
public class SendingUDP implements Sender, Runnable {

    private final int port;
    /**
     * Runs the task submitted by init; requestClose's shutdownNow interrupts it.
     */
    private ExecutorService exec = Executors.newCachedThreadPool();
    private volatile boolean requestClose = false;
    private static final Logger log = Logger.getLogger(SendingUDP.class.getName());
    private static Level LOG_LEVEL = Level.WARNING;
    public static final int DEFAULT_PORT = 9090;
    public static final int SOCKET_BUFFER = 0;
    /**
     * Unbounded queue filled by messageToSend and drained only by run, one message per send.
     */
    private BlockingQueue<byte[]> dataToSend;
    private final String address;
    private MulticastSocket socket;
    private InetAddress group;
    /**
     * Upper limit, in bytes, for a framed message; ReceivingUDP also sizes its receive buffer from
     * this value.
     */
    public static final int MAX_DATAGRAM_SIZE = 1400;
    private final ByteArrayLengthFramer framer;

    public SendingUDP(String address, int port) {
        this.port = port;
        this.address = address;
        dataToSend = new LinkedBlockingQueue<byte[]>();
        framer = new ByteArrayLengthFramer();
    }

    /**
     * Initializes sender. Updates log level and submits the sending task.
     */
    public void init() {
        log.setLevel(LOG_LEVEL);
        exec.submit(this);
    }

    @Override
    public void messageToSend(byte[] data) {
        // Adding to an unbounded LinkedBlockingQueue never blocks or fails for capacity; a null
        // array throws NullPointerException here.
        dataToSend.add(data);
    }

    @Override
    public void requestClose() {
        log.info("Close requested.");
        requestClose = true;
        // wakes the thread waiting for data
        exec.shutdownNow();
    }

    @Override
    public void messageToSend(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void run() {

        byte[] data;
        DatagramPacket packet;
        // If connect fails it calls requestClose, so the loop below is skipped and only the socket
        // close runs.
        connect();
        while (!requestClose) {
            try {
                //synchronously take data
                data = framer.frameMsg(dataToSend.take());
                // The size check applies to the framed bytes and is strict: a 1399-byte framed
                // message is sent, while a 1400-byte one is logged and dropped.
                if (data.length < MAX_DATAGRAM_SIZE) {
                    packet = new DatagramPacket(data,data.length, group, port);
                    log.info("Going to send packet of size " + packet.getLength());
                    socket.send(packet);
                } else {
                    log.severe("Data size is larger than MAX_DATAGRAM_SIZE: " + data.length + "; will not send");
                }

            } catch (InterruptedException | IOException ex) {
                Logger.getLogger(SendingUDP.class.getName()).log(Level.SEVERE, null, ex);
            } 

        }

        // The socket stays null if creating the MulticastSocket failed.
        if (socket != null) {
            socket.close();
        }
    }

     
    private void connect() {
         try {
            socket = new MulticastSocket(port);
            log.info("Created datagram socket on port" + socket.getPort());
            group = InetAddress.getByName(address);
            log.info("Start sending messages to group " + group.toString());
            socket.joinGroup(group);
        } catch (SocketException | UnknownHostException ex) {
            Logger.getLogger(SendingUDP.class.getName()).log(Level.SEVERE, null, ex);
            requestClose();
        } catch (IOException ex) {
            Logger.getLogger(SendingUDP.class.getName()).log(Level.SEVERE, null, ex);
            requestClose();
        }
         
     }
}
