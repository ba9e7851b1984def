/*
 * Plays the DRDA server over a loopback socket pair. Each test writes DSS-framed reply bytes to
 * the accepted peer socket and calls reader.receive() to take them in. It then checks what the
 * reader's typed reads, streams, peeks and cache return. dss and extendedDss build the frames, and
 * receive writes a whole reply before receiving, which suits replies small enough to sit in the
 * socket buffers. JUnit runs connect before each test and disconnect after it, so every test gets
 * a fresh connection.
 */
package com.sun.sql.jdbc.db2.drda;

import static org.junit.Assert.*;

import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilPagedTempBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The test plays the DRDA server: it writes replies to the socket that the reader reads.

public class DRDAByteOrderedDataReaderTest {

    private ServerSocket server;
    private Socket peer;
    private DRDACommunication comm;
    private DRDAByteOrderedDataReader reader;

    @Before
    public void connect() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes a free ephemeral port, and the backlog of 1 is enough for the single
        // connection DRDACommunication makes.
        server = new ServerSocket(0, 1, loopback);
        comm = new DRDACommunication(loopback.getHostAddress(), server.getLocalPort());
        // Accepting after the client has connected still works because the connection waits in the
        // backlog; the accepted socket is where the tests write replies.
        peer = server.accept();
        reader = new DRDAByteOrderedDataReader(comm.SingleByteServerTransliterator, comm);
    }

    @After
    public void disconnect() throws IOException {
        comm.getSocket().close();
        peer.close();
        server.close();
    }

    /** A DSS of normal length: 6-byte header, chained (0x40) when another DSS follows. */
    private static byte[] dss(boolean chained, byte[] payload) {
        // The 2-byte big-endian length counts the 6 header bytes too; for example, a 10-byte
        // payload gives 16, written as 0x00 0x10.
        byte[] dss = new byte[6 + payload.length];
        dss[0] = (byte)(dss.length >> 8);
        dss[1] = (byte)dss.length;
        dss[2] = (byte)0xD0;
        // 0x42 is 0x02 with the 0x40 chain bit set; byte 4 stays 0, so bytes 4 and 5 hold the
        // value 1 in every frame built here.
        dss[3] = (byte)(chained ? 0x42 : 0x02);
        dss[5] = 1;
        System.arraycopy(payload, 0, dss, 6, payload.length);
        return dss;
    }

    /** A DSS of extended length: a 0xFFFF segment, then segments with a 2-byte length, 0xFFFF while more follow. */
    private static byte[] extendedDss(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first segment is the 6-byte header, with 0xFFFF in place of a length, plus 32761
        // payload bytes, 32767 in all; a payload shorter than 32761 bytes makes the next write
        // throw.
        out.write(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xD0, 0x02, 0, 1}, 0, 6);
        out.write(payload, 0, 32761);
        // Later segments carry up to 32765 payload bytes behind a 2-byte length, again 32767 in
        // all, and only the last gets its true length n + 2. For 70000 bytes this gives a 0xFFFF
        // segment of 32765 bytes from offset 32761, then a last segment of 4474 bytes marked 4476,
        // 70010 bytes in all.
        for (int at = 32761; at < payload.length; at += 32765) {
            boolean more = payload.length - at > 32765;
            int n = more ? 32765 : payload.length - at;
            int segmentLength = more ? 0xFFFF : n + 2;
            // write(int) keeps only the low 8 bits, so these two calls emit the length high byte
            // first.
            out.write(segmentLength >> 8);
            out.write(segmentLength);
            out.write(payload, at, n);
        }
        return out.toByteArray();
    }

    private static byte[] ebcdic(String s) throws Exception { return s.getBytes("Cp500"); }

    /**
     * Writing and then receiving on one thread relies on the reply fitting in the socket buffers;
     * otherwise the write would block with nothing reading.
     */
    private void receive(byte[] reply) throws Exception {
        peer.getOutputStream().write(reply);
        reader.receive();
    }

    @Test
    public void receiveJoinsChainedAndExtendedDssPayloads() throws Exception {
        Random random = new Random(7);
        byte[] first = new byte[10], second = new byte[20], queryData = new byte[70000];
        random.nextBytes(first);
        random.nextBytes(second);
        random.nextBytes(queryData);
        // The first four bytes become a DDM header with 0x8004 and code point 0x241B, and the test
        // expects queryDataLength to count the 69996 bytes after them.
        System.arraycopy(new byte[] {(byte)0x80, 0x04, 0x24, 0x1B}, 0, queryData, 0, 4); // QRYDTA of extended length
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(dss(true, first));
        reply.write(dss(true, second));
        reply.write(extendedDss(queryData));
        // The 70052-byte reply (16 + 26 + 70010) is written on its own thread so that receive can
        // drain the socket meanwhile; on a single thread the write could block on a full send
        // buffer.
        Thread writer = new Thread(() -> {
            try { peer.getOutputStream().write(reply.toByteArray()); } catch (IOException e) { }
        });
        writer.start();
        reader.receive();
        writer.join();

        // Only payload bytes are counted, 10 + 20 + 70000 = 70030, with every header and segment
        // length left out.
        assertEquals(70030, reader.length);
        byte[] read = new byte[70030];
        assertEquals(70030, reader.readBytes(read, 0, read.length));
        assertArrayEquals(first, Arrays.copyOfRange(read, 0, 10));
        assertArrayEquals(second, Arrays.copyOfRange(read, 10, 30));
        assertArrayEquals(queryData, Arrays.copyOfRange(read, 30, 70030));
        assertTrue(reader.atEndOfReply());
        assertEquals(70000 - 4, reader.queryDataLength);
    }

    @Test
    public void numbersInBothByteOrders() throws Exception {
        ByteBuffer data = ByteBuffer.allocate(50);
        // 35 big-endian bytes are followed by 14 little-endian ones; the 50th byte stays 0 and is
        // never read.
        data.put((byte)-2).put((byte)0xFE).put((byte)0xFE).putShort((short)0x8001).putShort((short)0x8001)
            .putInt(0x80000001).putInt(0xFFFFFFFE).putFloat(1.5f).putLong(0x0102030405060708L).putDouble(2.25)
            .order(ByteOrder.LITTLE_ENDIAN).putShort((short)0x1234).putInt(0x12345678).putLong(0x1122334455667788L);
        receive(dss(false, data.array()));

        // The same byte 0xFE reads as -2 signed and 254 unsigned, and 0x8001 reads as -32767 or
        // 32769, so signed and unsigned reads differ only in how the top bit is taken.
        assertEquals(-2, reader.readInt8());
        assertEquals(254, reader.readUnsignedInt8());
        assertEquals(254, reader.readUnsignedInt8asInt());
        assertEquals((short)0x8001, reader.readInt16());
        assertEquals(0x8001, reader.readUnsignedInt16());
        assertEquals(0x80000001, reader.readInt32());
        assertEquals(0xFFFFFFFEL, reader.readUnsignedInt32());
        assertEquals(1.5f, reader.readIEEE32BitFloat(), 0);
        assertEquals(0x0102030405060708L, reader.readInt64());
        assertEquals(2.25, reader.readIEEE64BitDouble(), 0);
        // Clearing interpretAsBigEndian makes the later multi-byte reads take the low byte first,
        // matching the little-endian part of the buffer.
        reader.interpretAsBigEndian = false;
        assertEquals(0x1234, reader.readInt16());
        assertEquals(0x12345678, reader.readInt32());
        assertEquals(0x1122334455667788L, reader.readInt64());
    }

    @Test
    public void stringsThroughTransliterators() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ebcdic("HELLO"));
        byte[] utf8 = "h\u00e9llo".getBytes("UTF-8");
        data.write(new byte[] {0, (byte)utf8.length});
        data.write(utf8);
        // Each mutually exclusive value is laid out as two parts with 2-byte lengths, UTF-8 first
        // and EBCDIC second. The first value ends with an empty EBCDIC part, and the second starts
        // with an empty UTF-8 part before 3 EBCDIC bytes.
        data.write(new byte[] {0, 0, 0, 0, 0, 3});
        data.write(ebcdic("ABC"));
        // These eight zero bytes make two values whose parts are both empty; for each, the test
        // expects the given default back, either as a String or as the number 7 turned into "7".
        data.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
        data.write("A;BB;C".getBytes("UTF-8"));
        receive(dss(false, data.toByteArray()));

        assertEquals("HELLO", reader.readString(5));
        assertEquals("h\u00e9llo", reader.readMutuallyExclusiveFDOCAString("NULL"));
        assertEquals("ABC", reader.readMutuallyExclusiveFDOCAString("NULL"));
        assertEquals("NULL", reader.readMutuallyExclusiveFDOCAString("NULL"));
        assertEquals("7", reader.readMutuallyExclusiveFDOCAString(7));
        // Six UTF-8 bytes split at ';' into three fields.
        assertArrayEquals(new String[] {"A", "BB", "C"},
            reader.readDelimitedString(3, 6, (short)';', comm.MultiByteServerTransliterator));
        assertTrue(reader.atEndOfReply());
    }

    @Test
    public void streamsEndWhereTheirLengthEnds() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {1, 2, 3});
        data.write(ebcdic("Hi"));
        data.write(ebcdic("Z\u00e9!"));
        data.write(0x7F);
        receive(dss(false, data.toByteArray()));

        InputStream bytes = reader.getInputStream(3);
        assertArrayEquals(new byte[] {1, 2, 3}, bytes.readAllBytes());
        // BufferedReader reads ahead in large blocks, so the later checks hold only if the reader
        // from getReader(2) ends after its 2 bytes.
        assertEquals("Hi", new BufferedReader(reader.getReader(2)).readLine());
        assertArrayEquals("Z?!".getBytes("US-ASCII"), reader.getAsciiStream(3).readAllBytes());
        // The trailing 0x7F still being next shows that none of the three streams read past its
        // length.
        assertEquals(0x7F, reader.readInt8());
    }

    @Test
    public void cachedBytesReadBack() throws Exception {
        byte[] data = ByteBuffer.allocate(9).putInt(123456).put(ebcdic("HELLO")).array();
        receive(dss(false, data));
        // Caching takes all 9 remaining bytes, so the reply counts as fully read, yet
        // setToReadFromByteArray then serves the same bytes again.
        reader.cacheRemainingBytes();
        assertTrue(reader.atEndOfReply());
        reader.setToReadFromByteArray();
        assertEquals(123456, reader.readInt32());
        assertEquals("HELLO", reader.readString(5));
        try {
            reader.readInt8();
            fail("read past the cached bytes");
        } catch (UtilException expected) { }

        // Setting readFromByteArray back to false returns reads to the received reply, before a
        // second round that fills the cache in two pieces, 4 bytes and then 5.
        reader.readFromByteArray = false;
        receive(dss(false, data));
        reader.addBytesToCache(4);
        reader.addBytesToCache(5);
        reader.setToReadFromByteArray();
        assertEquals(123456, reader.readInt32());
        assertEquals("HELLO", reader.readString(5));
    }

    @Test
    public void peeksConsumeNothingAndDiscardsSkip() throws Exception {
        receive(dss(false, new byte[] {0, 42, 5, 6, 7, 8}));

        // peekAhead compares the next two bytes, 0x00 0x2A, with 42 without moving on, because the
        // readInt16 that follows still returns 42.
        assertTrue(reader.peekAhead(42));
        assertFalse(reader.peekAhead(43));
        assertEquals(42, reader.readInt16());
        assertEquals(4, reader.getRemainingBytes());
        // The offset counts from the current position, where 0 is the 5 about to be read, so 1
        // gives 6.
        assertEquals(6, reader.peekByte(1));
        assertEquals(5, reader.readInt8());
        // Skipping 2 drops 6 and 7, which leaves 8 as the last byte.
        reader.readAndDiscardBytes(2);
        assertEquals(8, reader.readInt8());
        assertEquals(0, reader.getRemainingBytes());
    }

    @Test
    public void failures() throws Exception {
        receive(dss(false, new byte[] {1}));
        reader.readInt8();
        try {
            // Only one byte was sent and it has already been read, so a 2-byte read has nothing to
            // take.
            reader.readInt16();
            fail("read past the end of the reply");
        } catch (UtilException expected) { }

        // With the timeout set and nothing written, receive is expected to fail with an
        // SQLException whose message is SOCKETTIMEOUT.
        reader.setTimeOutValue(200);
        try {
            reader.receive();
            fail("no reply came");
        } catch (SQLException expected) {
            assertEquals("SOCKETTIMEOUT", expected.getMessage());
        }

        // Only 16 of the 106 bytes the header announces arrive before the peer closes, so the
        // reply ends early and receive is expected to throw UtilException.
        peer.getOutputStream().write(Arrays.copyOf(dss(false, new byte[100]), 16));
        peer.close();
        try {
            reader.receive();
            fail("the server closed mid-reply");
        } catch (UtilException expected) { }
    }

    @Test
    public void discardWireBytesDropsTheReplyOnTheWire() throws Exception {
        peer.getOutputStream().write(dss(false, new byte[] {1}));
        // discardWireBytes is expected to drop the 1-byte reply already waiting on the socket, so
        // the next receive sees only the frame holding 2.
        reader.discardWireBytes();
        receive(dss(false, new byte[] {2}));
        assertEquals(2, reader.readInt8());
    }

    @Test
    public void readsAFilledTempBuffer() throws Exception {
        byte[] data = ByteBuffer.allocate(9).putInt(-5).put(ebcdic("HELLO")).array();
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer();
        buffer.write(0, data, 0, data.length);
        // The 9 raw bytes in the temp buffer carry no DSS header, and the test expects them to be
        // read as they are; the first four big-endian bytes give -5.
        reader = new DRDAByteOrderedDataReader(buffer, data.length, comm.SingleByteServerTransliterator, comm);
        assertEquals(-5, reader.readInt32());
        assertEquals("HELLO", reader.readString(5));
        assertTrue(reader.atEndOfReply());
    }
}
