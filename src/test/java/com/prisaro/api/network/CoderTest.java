/*
 * Checks Coder.getMessageFromWire on raw commands made of a start marker, a type byte, its payload
 * and the end marker. Types 0, 1 and 2 decode to INIT, RQ_SKELET and RQ_OFF. A wrong marker, an
 * unknown type or profile, or a command cut short each give null.
 */
package com.prisaro.api.network;

import static org.junit.Assert.*;

import com.prisaro.api.skeleton.SkeletonProfile;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CoderTest {

    private final Coder coder = new Coder(5000);

    // MSG_START, the type byte, the payload, MSG_END
    private static byte[] command(String start, int... typeAndPayload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(start.getBytes(StandardCharsets.US_ASCII));
        for (int b : typeAndPayload) {
            // ByteArrayOutputStream.write keeps only the low byte of each int.
            out.write(b);
        }
        out.writeBytes(Coder.MSG_END.getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    @Test
    public void readsTheCommandsOfAClient() {
        // INIT payload: hand count 2, user flag 1 and the native code of the skeleton profile.
        ReceivedMsg init = coder.getMessageFromWire(command(Coder.MSG_START, 0, 2, 1, SkeletonProfile.UPPER_BODY.toNative()));
        assertEquals(ReceivedMsg.MsgType.INIT, init.getMsgType());
        assertEquals(2, init.getHands());
        assertTrue(init.isUserEnabled());
        assertEquals(SkeletonProfile.UPPER_BODY, init.getSkeletonProfile());

        ReceivedMsg rq = coder.getMessageFromWire(command(Coder.MSG_START, 1, 0x01, 0x02));
        assertEquals(ReceivedMsg.MsgType.RQ_SKELET, rq.getMsgType());
        // The skeleton id is two bytes, high byte first, so 0x01 and 0x02 give 0x0102.
        assertEquals(0x0102, rq.getRqSkeletonId());

        assertEquals(ReceivedMsg.MsgType.RQ_OFF, coder.getMessageFromWire(command(Coder.MSG_START, 2)).getMsgType());
    }

    @Test
    public void givesNullForWhatIsNotACommand() {
        // A start marker that differs in one letter is refused.
        assertNull(coder.getMessageFromWire(command("SENSOX ", 2)));
        assertNull(coder.getMessageFromWire(command(Coder.MSG_START, 3)));
        // INIT with an unknown profile
        assertNull(coder.getMessageFromWire(command(Coder.MSG_START, 0, 1, 0, 9)));
        // RQ_SKELET cut inside the id
        assertNull(coder.getMessageFromWire(new byte[]{'S', 'E', 'N', 'S', 'O', 'R', ' ', 1, 0}));
    }
}
