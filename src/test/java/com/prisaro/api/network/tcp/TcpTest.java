/*
 * Checks the TCP network classes over loopback, with LengthFramer on the test's side.
 * ReceivingServer must pass each client frame to its Receiver and nothing at end of stream.
 * SendingServer must send each message to every connected client in order. SendingClient must
 * retry a refused connection after RECONNECT_TIMEOUT and then deliver what is submitted.
 * SendingServer.connect must return when its port is taken. The helpers find a free port, connect
 * with retries, read frames into a queue on a daemon thread and check five numbered messages.
 */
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
import java.util.Arrays;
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

    /**
     * Warm-up message sent repeatedly until a peer is known to be connected.
     */
    private static final byte[] MSG = "SENSOR msg ROSNES".getBytes(StandardCharsets.US_ASCII);

    /**
     * Binds port 0 and closes it at once, leaving a free port for the server under test.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    // connects once the server listens
    private static Socket connect(int port) throws InterruptedException {
        // Loops until the connection succeeds; the test's timeout bounds the wait.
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
                // Ends silently on null or an IOException; the test then sees only poll timeouts.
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

    // messages {1}..{5} sent back to back all arrive, in order, after any MSG
    private static void assertOneToFive(BlockingQueue<byte[]> received) throws InterruptedException {
        for (byte i = 1; i <= 5; i++) {
            byte[] m;
            // Skips leftover warm-up copies. If nothing comes within 2 s, m is null and the assert
            // below fails.
            while (Arrays.equals(MSG, m = received.poll(2, TimeUnit.SECONDS))) {
            }
            assertArrayEquals(new byte[]{i}, m);
        }
    }

    @Test(timeout = 10000)
    public void receivingServerGivesTheMessagesOfAClientToItsReceiver() throws Exception {
        int port = freePort();
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        ReceivingServer server = new ReceivingServer(port, new Receiver() {
            public void messageReceived(Object object) {
            }

            public void messageReceived(byte[] array) {
                // null is mapped to an empty array so that a null delivery would still show up in
                // the queue.
                received.add(array != null ? array : new byte[0]);
            }

            public void requestClose() {
            }
        });
        // init must return while the server keeps running, since the same thread connects next.
        server.init();
        try (Socket s = connect(port)) {
            Framer framer = new LengthFramer(s.getInputStream(), s.getOutputStream());
            framer.frameMsg(MSG);
            framer.frameMsg(new byte[]{1, 2});
            assertArrayEquals(MSG, received.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[]{1, 2}, received.poll(5, TimeUnit.SECONDS));
            // Closing the client ends the stream the server reads.
            s.close();
            // the end of the stream is no message
            assertNull(received.poll(1, TimeUnit.SECONDS));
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
            // send until both clients are taken in
            byte[] gotA = null, gotB = null;
            // Clients may be accepted only after the first sends, so MSG is sent again until each
            // client has one. Extra copies are skipped by assertOneToFive.
            while (gotA == null || gotB == null) {
                server.messageToSend(MSG);
                gotA = gotA != null ? gotA : toA.poll(100, TimeUnit.MILLISECONDS);
                gotB = gotB != null ? gotB : toB.poll(100, TimeUnit.MILLISECONDS);
            }
            assertArrayEquals(MSG, gotA);
            assertArrayEquals(MSG, gotB);
            for (byte i = 1; i <= 5; i++) {
                server.messageToSend(new byte[]{i});
            }
            assertOneToFive(toA);
            assertOneToFive(toB);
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
                // NetworkClient logs a WARNING when a connection attempt fails.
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
        // Created unbound, so the port refuses connections until bind.
        try (ServerSocket server = new ServerSocket()) {
            assertTrue(refused.await(2 * NetworkClient.RECONNECT_TIMEOUT, TimeUnit.MILLISECONDS));
            long refusedAt = System.nanoTime();
            server.bind(new java.net.InetSocketAddress("127.0.0.1", port));
            server.setSoTimeout(2 * NetworkClient.RECONNECT_TIMEOUT);
            try (Socket s = server.accept()) {
                // The client's next attempt must come at least RECONNECT_TIMEOUT after the
                // refusal, with 200 ms of slack.
                assertTrue(System.nanoTime() - refusedAt > (NetworkClient.RECONNECT_TIMEOUT - 200) * 1000000L);
                BlockingQueue<byte[]> received = read(new LengthFramer(s.getInputStream(), s.getOutputStream()));
                byte[] got = null;
                // submit until one arrives
                while (got == null) {
                    client.submit(MSG);
                    got = received.poll(100, TimeUnit.MILLISECONDS);
                }
                assertArrayEquals(MSG, got);
                for (byte i = 1; i <= 5; i++) {
                    client.submit(new byte[]{i});
                }
                assertOneToFive(received);
            }
        } finally {
            Logger.getLogger(NetworkClient.class.getName()).removeHandler(handler);
            client.requestClose();
            t.interrupt();
        }
    }

    @Test(timeout = 10000)
    public void sendingServerEndsWhenItsPortIsTaken() throws Exception {
        // Holds the port so the server cannot bind it; connect must then return rather than block,
        // within the 10 s timeout.
        try (ServerSocket taken = new ServerSocket(0)) {
            new SendingServer(taken.getLocalPort()).connect();
        }
    }
}
