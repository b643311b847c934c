/*
 * Connects to a socket server on the local host and reads messages through a LengthFramer. Each
 * message is printed as text via Coder.parseMessageToString until nextMsg returns null.
 * Try-with-resources closes the socket on every exit path.
 */
package com.prisaro.api.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple tester for raw socket communication
 */
public class TestIOClient {

    public static void main(String[] argv) throws Exception {
        TestIOClient client = new TestIOClient("127.0.0.1", TestIOServer.DEFAULT_PORT);
        client.connect();
    }
    /**
     * A 1 MiB buffer is requested for both directions. The printed values show what the socket
     * actually granted.
     */
    public static final int SOCKET_BUFFER = 1024 * 1024;
    private final int port;
    private final InetAddress address;
    private Framer framer;
    private Coder coder;

    public TestIOClient(String addr, int port) throws UnknownHostException {
        this.address = InetAddress.getByName(addr);
        this.port = port;
    }

    public boolean connect() {
        try (Socket socket = new Socket(address, port)) {
            socket.setReceiveBufferSize(SOCKET_BUFFER);
            System.out.println("ReceiveBuff: " + socket.getReceiveBufferSize());
            socket.setSendBufferSize(SOCKET_BUFFER);
            System.out.println("SendBuff: " + socket.getSendBufferSize());
            framer = new LengthFramer(socket.getInputStream(), socket.getOutputStream());
            // This Coder is used only for parsing here, so its encoding buffer stays empty.
            coder = new Coder(5000);

            while (true) {

                byte[] msg = framer.nextMsg();
                // A null message ends the loop, and connect then returns true.
                if (msg == null) {
                    break;
                }

                System.out.println(coder.parseMessageToString(msg));
            }
            return true;

        } catch (IOException ex) {
            Logger.getLogger(TestIOClient.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
