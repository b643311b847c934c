/*
 * Encodes sensor data into a binary framed protocol and decodes client commands from it. Every
 * message is the ASCII header, one message-type byte, zero or more parts and the ASCII trailer.
 * Each part is a part-type byte, an unsigned length byte and a payload of big-endian shorts. The
 * encoders all write into one reusable ByteBuffer and return a copy of what they wrote.
 * getMessageFromWire turns a client command into a ReceivedMsg, and parseMessageToString renders
 * an outgoing message as readable text.
 */
package com.prisaro.api.network;

import com.prisaro.api.hands.Hand;
import com.prisaro.api.math.Vector3D;
import com.prisaro.api.saving.SensorData;
import com.prisaro.api.skeleton.Joint;
import com.prisaro.api.skeleton.SkeletonProfile;
import com.prisaro.api.skeleton.User;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Coder {

    /**
     * The header and the trailer are 7 bytes each, so they frame every message symmetrically.
     */
    public static final String MSG_START = "SENSOR ";
    public static final String MSG_END = " ROSNES";
    /**
     * This charset name is passed to getBytes and new String, which is why those callers catch
     * UnsupportedEncodingException.
     */
    public static final String CHARSET = "US-ASCII";
    /**
     * An id short plus three coordinate shorts gives 8 bytes per entry. The same value is the
     * fixed size of the single part in NEW and DESTROY messages.
     */
    public static final int ID_VECTOR_BYTES = 8;
    /**
     * This is written as a byte, and the parser reads it back through BYTEMASK as 146. After the
     * 2-byte id that leaves (146-2)/6 = 24 coordinate triples.
     */
    public static final int ID_SKELETON_BYTES = -110;
    /**
     * Masking maps a signed byte to 0..255, e.g. -1 becomes 255.
     */
    private static final int BYTEMASK = 0x000000FF;

    /**
     * Returns a decimal digit for 0..9 and a letter for 10..15; any other value gives an empty
     * string.
     */
    public static String hex(int i) {
        if (i < 10) {
            return "" + i;
        }
        switch (i) {
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
        }
        return "";
    }

    /**
     * The byte is split into two nibbles, e.g. byte -1 is masked to 255, giving high 15 and low
     * 15, which prints "FF ".
     */
    public static void printByteHex(byte b, boolean err) {
        int x = b & BYTEMASK;
        int high = x / 16;
        int low = x % 16;
        if (err) {
            System.err.print(hex(high) + hex(low) + " ");
        } else {
            System.out.print(hex(high) + hex(low) + " ");
        }
    }

    /**
     * Reads a command of a client. A command is framed like the messages of the Coder:
     * MSG_START, one type byte (the ordinal of ReceivedMsg.MsgType: 0 INIT, 1 RQ_SKELET, 2 RQ_OFF),
     * its payload and MSG_END.<br>
     * INIT: the hand count, the user flag (0 off, 1 on) and the native value of the SkeletonProfile, one byte each<br>
     * RQ_SKELET: the user id as a short (2 bytes, big endian)<br>
     * RQ_OFF: no payload
     * @param data one command
     * @return the command, or null when data is not a command
     */
    protected ReceivedMsg getMessageFromWire(byte[] data) {
        // Every get advances the buffer position. Data too short for the expected layout throws
        // BufferUnderflowException, which is caught below.
        ByteBuffer b = ByteBuffer.wrap(data);
        try {
            byte[] header = new byte[MSG_START.length()];
            b.get(header);
            if (MSG_START.equals(new String(header, CHARSET))) {
                byte msgType = b.get();
                if (msgType == ReceivedMsg.MsgType.INIT.ordinal()) {
                    // Java evaluates arguments left to right, so the three get calls consume the
                    // hand count, the user flag and the profile byte in wire order. The hand count
                    // is a signed byte, so 0xFF arrives as -1.
                    return ReceivedMsg.createInitMsg(b.get(), b.get() != 0, SkeletonProfile.fromNative(b.get()));
                } else if (msgType == ReceivedMsg.MsgType.RQ_SKELET.ordinal()) {
                    return ReceivedMsg.createRqSkeletonMsg(BB2Short(b));
                } else if (msgType == ReceivedMsg.MsgType.RQ_OFF.ordinal()) {
                    return ReceivedMsg.createRqOffMsg();
                }
            }
        } catch (UnsupportedEncodingException | BufferUnderflowException | NoSuchElementException ex) {
            // After logging, execution falls through to the warning and returns null, like any
            // other invalid command.
            Logger.getLogger(Coder.class.getName()).log(Level.SEVERE, null, ex);
        }
        // This is reached on a wrong header, an unknown type byte or a caught exception.
        Logger.getLogger(Coder.class.getName()).warning("Invalid command: " + getMessageToString(data));
        return null;
    }

    protected String getMessageToString(byte[] data) {
        char[] chrs = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chrs[i] = (char) data[i];
        }
        return String.valueOf(chrs);
    }

    /**
     * Builds "MSG: ", the type name and then each part's text. On a header or type mismatch it
     * returns a fixed error string instead of partial text.
     */
    protected String parseMessageToString(byte[] data) {
        StringBuilder sb = new StringBuilder();

        try {
            // header            
            int pos = 0;

            byte[] header = MSG_START.getBytes(CHARSET);
            for (int i = 0; i < header.length; i++) {
                if (header[i] != data[pos + i]) {
                    return "Invalid message header!";
                }
            }
            sb.append("MSG: ");
            pos += header.length;

            //msg type
            byte msgType = data[pos++];

            if (msgType == MsgType.MSG_NEW.getMsgByte()) {
                sb.append("NEW ");
            } else if (msgType == MsgType.MSG_UPDATE.getMsgByte()) {
                sb.append("UPDATE ");
            } else if (msgType == MsgType.MSG_DESTROY.getMsgByte()) {
                sb.append("DESTROY ");
            } else {
                return "Invalid message type!";
            }

            //end                
            byte[] ender = MSG_END.getBytes(CHARSET);

            // Parts are read until only the 7-byte trailer remains. For a 15-byte update with no
            // parts, pos is 8 and the bound is 8, so the output is just "MSG: UPDATE ".
            while (pos < data.length - ender.length) {

                pos = parseMsgParts(data, pos, sb);
            }

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Coder.class.getName()).log(Level.SEVERE, null, ex);
        }

        return sb.toString();
    }

    /**
     * Reads the part type and its unsigned length, then wraps a view of exactly that many bytes so
     * the reads stay inside the part. It returns the index just after the payload, so a part with
     * an unknown type adds no text but is still skipped.
     */
    private int parseMsgParts(byte[] data, int pos, StringBuilder sb) {
        //msg part start
        byte msgPart = data[pos++];
        int size = data[pos++] & BYTEMASK;

        ByteBuffer partBuffer = ByteBuffer.wrap(data, pos, size);

        if (msgPart == MsgPartType.MSG_HAND_PART.getMsgByte()) {
            // HAND
            sb.append("HANDS ");
            // Each 8-byte entry is shown as "id[x,y,z] ", e.g. a size of 24 gives three entries.
            for (int i = 0; i < (size / ID_VECTOR_BYTES); i++) {
                sb.append(BB2Short(partBuffer)).append("[").
                        append(BB2Short(partBuffer)).append(",").
                        append(BB2Short(partBuffer)).append(",").
                        append(BB2Short(partBuffer)).append("] ");
            }

        } else if (msgPart == MsgPartType.MSG_USER_PART.getMsgByte()) {
            // USER
            sb.append("USERS ");
            for (int i = 0; i < (size / ID_VECTOR_BYTES); i++) {
                sb.append(BB2Short(partBuffer)).append("[").
                        append(BB2Short(partBuffer)).append(",").
                        append(BB2Short(partBuffer)).append(",").
                        append(BB2Short(partBuffer)).append("] ");
            }
        } else if (msgPart == MsgPartType.MSG_SKELETON_PART.getMsgByte()) {
            sb.append("SKELETON ");
            sb.append("User ").append(BB2Short(partBuffer));
            sb.append(" (").append(size).append(")");

            // After the 2-byte user id, every 6 bytes is one x,y,z triple.
            for (int i = 0; i < ((size - 2) / 6); i++) {
                sb.append(" [").append(BB2Short(partBuffer)).
                        append(",").append(BB2Short(partBuffer)).
                        append(",").append(BB2Short(partBuffer)).append("]");
            }
        }

        //Move forward to handle next msg part;
        pos += size;
        return pos;
    }

    /**
     * Frames an UPDATE exactly like msgUpdate, but its hand part comes from three fixed hands at
     * fixed positions instead of live sensor data.
     */
    byte[] msgDumpUpdate() {
        buffer.clear();
        try {
            buffer.put(MSG_START.getBytes(CHARSET));
            buffer.put(MsgType.MSG_UPDATE.getMsgByte());

            //hands
            Hand[] hands = new Hand[3];
            hands[0] = new Hand(1, new Vector3D(-10, 2000, -3000), 0);
            hands[1] = new Hand(2, new Vector3D(10000, 0, -6000), 0);
            hands[2] = new Hand(3, new Vector3D(-1, 2, -387), 0);

            SensorData sensorData = new SensorData(hands);
            handPart(buffer, sensorData);
            //user
            userPart(buffer, sensorData);
            //users skeletons
            skeletonPart(buffer, sensorData);

            buffer.put(MSG_END.getBytes(CHARSET));

            // Flipping sets the limit to the bytes written and the position to 0, so getByteArray
            // copies only this message.
            buffer.flip();

            return getByteArray(buffer);

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
            return new byte[0];
        }
    }
    /**
     * Message types
     */
    private static enum MsgType {

        /**
         * These are the message-type bytes that follow the header. They don't overlap the
         * part-type bytes 3..5.
         */
        MSG_NEW(0), MSG_UPDATE(1), MSG_DESTROY(2);
        private final byte msgByte;

        MsgType(int b) {
            msgByte = (byte) b;
        }

        byte getMsgByte() {
            return msgByte;
        }
    }
    /**
     * Message parts types
     */
    public static enum MsgPartType {

        MSG_HAND_PART(3), MSG_USER_PART(4), MSG_SKELETON_PART(5);
        private final byte msgByte;

        MsgPartType(int b) {
            msgByte = (byte) b;
        }

        byte getMsgByte() {
            return msgByte;
        }
    }
    /**
     * Shared by every encoder: each call clears and refills it, so its contents only last until
     * the next encode. The capacity comes from the constructor, and a write past it throws
     * BufferOverflowException.
     */
    private ByteBuffer buffer;

    public Coder(int size) {
        this.buffer = ByteBuffer.allocate(size);
    }

    /**
     * The cast keeps the low 16 bits, e.g. 40000 becomes -25536. ByteBuffer writes big-endian by
     * default.
     */
    private void putShort2BB(ByteBuffer b, int val) {
        b.putShort((short) val);
    }

    /**
     * The int cast truncates toward zero, e.g. -387.9 is sent as -387.
     */
    private void putVector2BB(ByteBuffer b, Vector3D v) {
        putShort2BB(b, (int) v.getX());
        putShort2BB(b, (int) v.getY());
        putShort2BB(b, (int) v.getZ());
    }

    /**
     * Writes the 8-byte entry layout that ID_VECTOR_BYTES counts and the parser reads back.
     */
    private void putIdVector2BB(ByteBuffer b, int id, Vector3D v) {
        putShort2BB(b, id);
        putVector2BB(b, v);
    }

    /**
     * The signed short is widened to int, so 0xFFFF reads as -1.
     */
    private int BB2Short(ByteBuffer b) {
        return b.getShort();
    }

    /**
     * Appends the hand, user and skeleton parts in that order. A part with no data is left out
     * entirely, and the reader identifies parts by their type byte rather than by position.
     */
    protected byte[] msgUpdate(SensorData sensorData) {
        buffer.clear();
        try {
            buffer.put(MSG_START.getBytes(CHARSET));
            buffer.put(MsgType.MSG_UPDATE.getMsgByte());

            //hands
            handPart(buffer, sensorData);
            //user
            userPart(buffer, sensorData);
            //users skeletons
            skeletonPart(buffer, sensorData);

            buffer.put(MSG_END.getBytes(CHARSET));

            buffer.flip();
            return getByteArray(buffer);

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
            return new byte[0];
        }
    }

    /**
     * Copies position..limit into a fresh array, so the result stays valid after the buffer is
     * cleared for the next message.
     */
    private byte[] getByteArray(ByteBuffer b) {
        int count = b.remaining();
        byte[] dst = new byte[count];
        b.get(dst);
        return dst;
    }

    private void handPart(ByteBuffer b, SensorData sensorData)
            throws UnsupportedEncodingException {

        Hand[] hands = sensorData.getHands();

        if (hands != null && hands.length > 0) {
            b.put(MsgPartType.MSG_HAND_PART.getMsgByte());
            // The length byte is count*8 masked to 8 bits, so 32 hands give 256, which is stored
            // as 0.
            b.put((byte) ((hands.length * ID_VECTOR_BYTES) & BYTEMASK));

            for (Hand h : hands) {
                putIdVector2BB(b, h.getId(), h.getPosition());
            }
        }
    }

    private void userPart(ByteBuffer b, SensorData sensorData)
            throws UnsupportedEncodingException {
        User[] users = sensorData.getUsers();

        if (users != null && users.length > 0) {
            b.put(MsgPartType.MSG_USER_PART.getMsgByte());
            b.put((byte) ((users.length * ID_VECTOR_BYTES) & BYTEMASK));

            for (User u : users) {
                putIdVector2BB(b, u.getId(), u.getCoM());
            }
        }
    }

    /**
     * Emits one part per user that has a skeleton. Users without one produce nothing here.
     */
    private void skeletonPart(ByteBuffer b, SensorData sensorData)
            throws UnsupportedEncodingException {

        User[] users = sensorData.getUsers();

        if (users != null && users.length > 0) {
            for (User u : users) {
                if (u.hasSkeleton()) {
                    b.put(MsgPartType.MSG_SKELETON_PART.getMsgByte());

                    // This size byte is fixed and doesn't depend on how many Joint values are
                    // written.
                    b.put((byte) ID_SKELETON_BYTES);

                    // user index
                    putShort2BB(b, u.getId());

                    // joints
                    for (Joint j : Joint.values()) {
                        // Writes each Joint value in enum order, 6 bytes per joint.
                        putVector2BB(b, u.getSkeleton().getJoint(j));
                    }
                }
            }
        }
    }

    /**
     * The caller picks the part type. The message carries exactly one 8-byte entry with the id and
     * position.
     */
    protected byte[] msgNew(MsgPartType type, int id, Vector3D position) {
        try {
            buffer.clear();
            buffer.put(MSG_START.getBytes(CHARSET));
            buffer.put(MsgType.MSG_NEW.getMsgByte());
            //Body part
            buffer.put(type.getMsgByte());
            buffer.put((byte) ID_VECTOR_BYTES);
            putIdVector2BB(buffer, id, position);

            buffer.put(MSG_END.getBytes(CHARSET));
            buffer.flip();

            return getByteArray(buffer);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
            return new byte[0];
        }
    }

    /**
     * Uses the same layout as msgNew with a new Vector3D in place of the position, so a parser
     * reads the same fixed 8 bytes.
     */
    protected byte[] msgDestroy(MsgPartType type, int id) {
        try {
            buffer.clear();
            buffer.put(MSG_START.getBytes(CHARSET));
            buffer.put(MsgType.MSG_DESTROY.getMsgByte());
            //body part
            buffer.put(type.getMsgByte());
            buffer.put((byte) ID_VECTOR_BYTES);
            putIdVector2BB(buffer, id, new Vector3D());

            buffer.put(MSG_END.getBytes(CHARSET));
            buffer.flip();

            return getByteArray(buffer);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
            return new byte[0];
        }
    }
}
