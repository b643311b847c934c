package com.prisaro.api.network.tcp;

import static org.junit.Assert.*;

import com.prisaro.api.network.Framer;
import com.prisaro.api.network.LengthFramer;
import com.prisaro.api.network.Receiver;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class TcpTest {

    private static final byte[] MSG = "SENSOR msg ROSNES".getBytes(StandardCharsets.US_ASCII);

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    // connects once the server listens
    private static Socket connect(int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException ex) {
                Thread.sleep(50);
            }
        }
    }

    // reads the messages of a framer into a queue until the stream ends
    private static BlockingQueue<byte[]> read(Framer framer) {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        Thread t = new Thread(() -> {
            try {
                for (byte[] m; (m = framer.nextMsg()) != null; ) {
                    received.add(m);
                }
            } catch (IOException ex) {
            }
        });
        t.setDaemon(true);
        t.start();
        return received;
    }

    @Test(timeout = 10000)
    public void receivingServerGivesTheMessagesOfAClientToItsReceiver() throws Exception {
        int port = freePort();
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        ReceivingServer server = new ReceivingServer(port, new Receiver() {
            public void messageReceived(Object object) {
            }

            public void messageReceived(byte[] array) {
                if (array != null) {
                    received.add(array);
                }
            }

            public void requestClose() {
            }
        });
        server.init();
        try (Socket s = connect(port)) {
            Framer framer = new LengthFramer(s.getInputStream(), s.getOutputStream());
            framer.frameMsg(MSG);
            framer.frameMsg(new byte[]{1, 2});
            assertArrayEquals(MSG, received.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[]{1, 2}, received.poll(5, TimeUnit.SECONDS));
        } finally {
            server.requestClose();
        }
    }

    @Test(timeout = 10000)
    public void sendingServerSendsToEveryClient() throws Exception {
        int port = freePort();
        SendingServer server = new SendingServer(port);
        server.init();
        try (Socket a = connect(port); Socket b = connect(port)) {
            BlockingQueue<byte[]> toA = read(new LengthFramer(a.getInputStream(), a.getOutputStream()));
            BlockingQueue<byte[]> toB = read(new LengthFramer(b.getInputStream(), b.getOutputStream()));
            // a writer takes a message only when it waits for one: send until both have it
            byte[] gotA = null, gotB = null;
            while (gotA == null || gotB == null) {
                server.messageToSend(MSG);
                gotA = gotA != null ? gotA : toA.poll(100, TimeUnit.MILLISECONDS);
                gotB = gotB != null ? gotB : toB.poll(0, TimeUnit.MILLISECONDS);
            }
            assertArrayEquals(MSG, gotA);
            assertArrayEquals(MSG, gotB);
        } finally {
            server.requestClose();
        }
    }

    @Test(timeout = 20000)
    public void sendingClientReconnectsUntilTheServerIsThereAndSends() throws Exception {
        int port = freePort();
        CountDownLatch refused = new CountDownLatch(1);
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.WARNING) {
                    refused.countDown();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(NetworkClient.class.getName()).addHandler(handler);
        SendingClient client = new SendingClient("127.0.0.1", port);
        Thread t = new Thread(client);
        t.start();
        try (ServerSocket server = new ServerSocket()) {
            assertTrue(refused.await(2 * NetworkClient.RECONNECT_TIMEOUT, TimeUnit.MILLISECONDS));
            long refusedAt = System.nanoTime();
            server.bind(new java.net.InetSocketAddress("127.0.0.1", port));
            server.setSoTimeout(2 * NetworkClient.RECONNECT_TIMEOUT);
            try (Socket s = server.accept()) {
                assertTrue(System.nanoTime() - refusedAt > (NetworkClient.RECONNECT_TIMEOUT - 200) * 1000000L);
                BlockingQueue<byte[]> received = read(new LengthFramer(s.getInputStream(), s.getOutputStream()));
                byte[] got = null;
                // submit is taken only while the client waits for data
                while (got == null) {
                    client.submit(MSG);
                    got = received.poll(100, TimeUnit.MILLISECONDS);
                }
                assertArrayEquals(MSG, got);
            }
        } finally {
            Logger.getLogger(NetworkClient.class.getName()).removeHandler(handler);
            client.requestClose();
            t.interrupt();
        }
    }
}
