/*
 * Checks multicast messaging between SendingUDP and ReceivingUDP and the receiver's failure paths.
 * The first test waits until the receiver has joined the group, then sends a raw datagram that is
 * not a frame. It checks that the receiver logs that datagram and still delivers the next message,
 * and that a close request ends the sender's thread. The second test runs a receiver on an address
 * that is not a multicast group and expects run to return with its socket closed.
 */
package com.prisaro.api.network.udp;

import static org.junit.Assert.*;

import com.prisaro.api.network.Receiver;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Assume;
import org.junit.Test;

/**
 * Sends multicast: runs only in a network namespace of its own whose only interface is lo
 * (see the pom's surefire excludes), so no datagram leaves the machine.
 */
public class ReceivingUDPTest {

    private static final String GROUP = "239.255.42.1";

    @Test(timeout = 20000)
    public void sendingUDPReachesReceivingUDPWhichGoesOnAfterAPacketThatIsNotAFrame() throws Exception {
        // Skips the test unless lo is the only network interface.
        Assume.assumeTrue("not in a network namespace with lo only",
                NetworkInterface.networkInterfaces().allMatch(i -> i.getName().equals("lo")));
        int port;
        // Binds port 0 and releases it, giving a free port for the group.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        CountDownLatch wrongPacket = new CountDownLatch(1);
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // The receiver's log record for the raw datagram carries a
                // BufferUnderflowException.
                if (r.getThrown() instanceof BufferUnderflowException) {
                    wrongPacket.countDown();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(ReceivingUDP.class.getName()).addHandler(handler);
        ReceivingUDP receiver = new ReceivingUDP(GROUP, port, new Receiver() {
            public void messageReceived(Object object) {
            }

            public void messageReceived(byte[] array) {
                received.add(array);
            }

            public void requestClose() {
            }
        });
        SendingUDP sender = new SendingUDP(GROUP, port);
        receiver.init();
        sender.init();
        try (DatagramSocket raw = new DatagramSocket()) {
            byte[] first = "first".getBytes(StandardCharsets.US_ASCII);
            // datagrams sent before the receiver joins the group are lost: send until one comes
            byte[] got = null;
            while (got == null) {
                sender.messageToSend(first);
                got = received.poll(100, TimeUnit.MILLISECONDS);
            }
            assertArrayEquals(first, got);

            byte[] notAFrame = "not a frame".getBytes(StandardCharsets.US_ASCII);
            // Sent through a plain socket, so the bytes reach the receiver without framing.
            raw.send(new DatagramPacket(notAFrame, notAFrame.length, InetAddress.getByName(GROUP), port));
            assertTrue(wrongPacket.await(5, TimeUnit.SECONDS));
            byte[] second = "second".getBytes(StandardCharsets.US_ASCII);
            sender.messageToSend(second);
            // after the copies of first still on the way
            do {
                got = received.poll(5, TimeUnit.SECONDS);
                assertNotNull(got);
            } while (Arrays.equals(first, got));
            assertArrayEquals(second, got);
            // with nothing queued, a close request ends the sender's thread
            sender.requestClose();
            // Polls every 50 ms until no live thread has a stack frame in SendingUDP, and fails
            // after 5 s.
            for (long until = System.currentTimeMillis() + 5000; Thread.getAllStackTraces().values().stream()
                    .flatMap(Arrays::stream).anyMatch(e -> e.getClassName().equals(SendingUDP.class.getName())); ) {
                assertTrue("sender still runs", System.currentTimeMillis() < until);
                Thread.sleep(50);
            }
        } finally {
            Logger.getLogger(ReceivingUDP.class.getName()).removeHandler(handler);
            // Runs whether or not an assertion failed, so sender.requestClose may be called a
            // second time here.
            receiver.destroy();
            sender.requestClose();
        }
    }

    @Test(timeout = 5000)
    public void receivingUDPEndsAndClosesItsSocketWhenItCannotJoin() {
        ReceivingUDP receiver = new ReceivingUDP("127.0.0.1", 0, null); // not a multicast group
        // run is called on the test thread, so it must return by itself within the 5 s timeout.
        receiver.run();
        assertTrue(receiver.socket.isClosed());
    }
}
