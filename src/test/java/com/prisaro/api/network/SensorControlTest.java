/*
 * Runs SensorControl against a TestIOServer on a loopback port, with the test acting as the
 * client. start sets the server as the control's sender and runs the server's connect and the
 * control loop on their own threads. A reader thread decodes each frame from the server into a
 * text line on a queue and ends it with EOS. send frames a command as Coder reads it, await scans
 * the queue for a matching line, and close asks both sides to stop and joins them. The tests
 * follow a user through skeleton requests, start while another TrackingSensor is already built,
 * and end the control with RQ_OFF.
 */
package com.prisaro.api.network;

import static org.junit.Assert.*;

import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.api.skeleton.SkeletonProfile;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.After;
import org.junit.Test;

// TestIOServer and SensorControl joined as in TestIOServer.main, on the stand-in sensor
public class SensorControlTest {

    /**
     * Put on the queue once the reader thread stops; await treats it as the end of the server's
     * stream.
     */
    private static final String EOS = "end of stream";
    private final SensorControl sc = new SensorControl();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private TestIOServer server;
    private Thread serverThread, scThread;
    private Socket socket;
    private Framer framer;

    // starts the server, connects a client that parses the messages as TestIOClient does, starts the control
    private void start() throws Exception {
        // The control thread starts only after the client socket is connected and the reader runs.
        start(sc);
        scThread = new Thread(sc);
        scThread.setDaemon(true);
        scThread.start();
    }

    private void start(Receiver r) throws Exception {
        // Binds port 0 to get a free port and releases it for the server to bind.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        server = new TestIOServer(port, r);
        sc.setSender(server);
        serverThread = new Thread(server::connect);
        serverThread.start();
        // Retries every 50 ms until the server thread is listening.
        while (socket == null) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (IOException ex) {
                Thread.sleep(50);
            }
        }
        framer = new LengthFramer(socket.getInputStream(), socket.getOutputStream());
        Coder coder = new Coder(5000);
        // Ends on a null frame or an IOException and adds EOS in both cases, so await sees the end
        // either way.
        Thread reader = new Thread(() -> {
            try {
                for (byte[] m; (m = framer.nextMsg()) != null; ) {
                    lines.add(coder.parseMessageToString(m));
                }
            } catch (IOException ex) {
            }
            lines.add(EOS);
        });
        reader.setDaemon(true);
        reader.start();
    }

    // a command as Coder.getMessageFromWire reads it
    private void send(int... typeAndPayload) throws IOException {
        // Each int is cast to a byte, so callers pass multi-byte values already split into bytes.
        byte[] start = Coder.MSG_START.getBytes("US-ASCII"), end = Coder.MSG_END.getBytes("US-ASCII");
        byte[] cmd = new byte[start.length + typeAndPayload.length + end.length];
        System.arraycopy(start, 0, cmd, 0, start.length);
        for (int i = 0; i < typeAndPayload.length; i++) {
            cmd[start.length + i] = (byte) typeAndPayload[i];
        }
        System.arraycopy(end, 0, cmd, start.length + typeAndPayload.length, end.length);
        framer.frameMsg(cmd);
    }

    private String await(String what, Predicate<String> p, int seconds) throws InterruptedException {
        // The time limit covers the whole wait, not each line: every poll gets only the time left,
        // and non-matching lines are skipped. EOS before a match fails the test at once.
        long until = System.currentTimeMillis() + seconds * 1000L;
        for (String l; (l = lines.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (p.test(l)) {
                return l;
            }
            assertNotEquals("stream ended before " + what, EOS, l);
        }
        throw new AssertionError("no " + what + " in " + seconds + " s");
    }

    @After
    public void close() throws Exception {
        // Works after any test: fields a test never set stay null and are skipped, and each join
        // waits at most 5 s.
        sc.requestClose();
        if (server != null) {
            server.requestClose();
        }
        if (scThread != null) {
            scThread.join(5000);
        }
        if (socket != null) {
            socket.close();
        }
        if (serverThread != null) {
            serverThread.join(5000);
        }
    }

    @Test(timeout = 60000)
    public void streamsAVisitorTakesSkeletonRequestsAndEndsOnRqOff() throws Exception {
        start();
        String user = await("new user", l -> l.startsWith("MSG: NEW USERS "), 5);
        // The id sits between the prefix and the first '['.
        int id = Integer.parseInt(user.substring("MSG: NEW USERS ".length(), user.indexOf('[')));
        // Sends the id high byte first, as Coder decodes RQ_SKELET.
        send(1, id >> 8, id & 0xFF); // RQ_SKELET
        await("new hand", l -> l.startsWith("MSG: NEW HANDS "), 8);
        await("update with hands, user and skeleton", l -> l.startsWith("MSG: UPDATE HANDS ")
                && l.contains(" USERS " + id + "[") && l.contains(" SKELETON User " + id + " (146) ["), 3);
        // asking for another user (none is there) stops the skeleton asked before
        send(1, 0, id + 1);
        await("update of the user without skeleton", l -> l.startsWith("MSG: UPDATE HANDS ")
                && l.contains(" USERS " + id + "[") && !l.contains("SKELETON"), 3);
        // Waits up to 15 s for the user to be reported lost, then 2 s for the hand to be
        // destroyed.
        await("lost user", l -> l.startsWith("MSG: DESTROY USERS " + id + "["), 15);
        await("destroyed hand", l -> l.startsWith("MSG: DESTROY HANDS "), 2);

        send(3); // not a command: ignored
        send(2); // RQ_OFF
        // RQ_OFF must end the server's stream and then both the control loop and the server
        // thread.
        await("end of stream", EOS::equals, 8);
        scThread.join(5000);
        assertFalse("control loop ended", scThread.isAlive());
        serverThread.join(5000);
        assertFalse("server ended", serverThread.isAlive());
        // the sensor was disposed: another one can be built
        TrackingSensor.getBuilder().build().dispose();
    }

    // starts with the control's own init failing while another sensor exists
    private void startWithoutSensor() throws Exception {
        // Counted down when the control logs a SensorException.
        CountDownLatch initFailed = new CountDownLatch(1);
        Logger log = Logger.getLogger(SensorControl.class.getName());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                if (r.getThrown() instanceof SensorException) {
                    initFailed.countDown();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Built before start so that the control's own sensor init fails, and disposed in finally
        // so that a later INIT can build one.
        TrackingSensor other = TrackingSensor.getBuilder().build();
        log.addHandler(h);
        try {
            start();
            // the control's own init fails while another sensor exists
            assertTrue(initFailed.await(10, TimeUnit.SECONDS));
        } finally {
            log.removeHandler(h);
            other.dispose();
        }
    }

    @Test(timeout = 20000)
    public void initBuildsTheSensorWhenThereIsNone() throws Exception {
        startWithoutSensor();
        // INIT with one hand, the user flag set and the upper-body profile must give a sensor that
        // reports a new user.
        send(0, 1, 1, SkeletonProfile.UPPER_BODY.toNative()); // INIT
        await("new user", l -> l.startsWith("MSG: NEW USERS "), 8);
        send(2);
        await("end of stream", EOS::equals, 8);
    }

    @Test(timeout = 20000)
    public void rqOffEndsTheControlWhenThereIsNoSensor() throws Exception {
        startWithoutSensor();
        send(2);
        await("end of stream", EOS::equals, 8);
        scThread.join(5000);
        assertFalse(scThread.isAlive());
    }

    @Test(timeout = 20000)
    public void serverGivesTheReceiverNoNullWhenTheClientLeaves() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // A control that records each received array. Its loop is never started, so only the
        // server's calls reach it.
        start(new SensorControl() {
            public void messageReceived(byte[] data) {
                got.add(data == null ? "(null)" : new String(data));
            }
        });
        framer.frameMsg("a".getBytes());
        assertEquals("a", got.poll(5, TimeUnit.SECONDS));
        // Ends the client's output so the server reads the end of stream; the receiver must not be
        // called with null then.
        socket.shutdownOutput();
        assertNull(got.poll(1, TimeUnit.SECONDS));
    }
}
