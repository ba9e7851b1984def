/*
 * Starts an Apache Derby network server on localhost and waits until it answers pings. It then
 * sends one EXCSAT request built by excsat and reads the reply with DRDAByteOrderedDataReader. It
 * prints the reply's code point and length, then each parameter. MGRLVLLS values print as pairs of
 * code point and level, while other parameters are decoded from EBCDIC. The finally block closes
 * the socket and shuts the server down even when reading fails.
 */
package com.sun.sql.jdbc.db2.drda;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.apache.derby.drda.NetworkServerControl;

// Asks a DRDA server for its attributes (EXCSAT) and prints its reply (EXCSATRD),
// read with DRDAByteOrderedDataReader. Apache Derby's network server stands in
// for the database server.

public class ServerAttributesExample {

    private static final int MGRLVLLS = 0x1404;

    public static void main(String[] args) throws Exception {
        // The port comes from the system property port, or 1527 when it is unset.
        int port = Integer.getInteger("port", 1527);
        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
        server.start(null);
        // Up to 51 pings 100 ms apart, about 5 seconds in all, before the last ping failure is
        // rethrown.
        for (int tries = 0; ; tries++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }

        DRDACommunication comm = new DRDACommunication("localhost", port);
        try {
            comm.getSocket().getOutputStream().write(excsat());
            DRDAByteOrderedDataReader reader = new DRDAByteOrderedDataReader(comm.SingleByteServerTransliterator, comm);
            reader.receive();
            int length = reader.readUnsignedInt16();
            // The code point is read here, after the length, because Java evaluates the arguments
            // left to right.
            System.out.printf("reply 0x%04X, %d bytes%n", reader.readUnsignedInt16(), length);
            while (!reader.atEndOfReply()) {
                // Each parameter's 2-byte length includes its own 4-byte length and code point
                // header, so subtracting 4 leaves its data length.
                int parameterLength = reader.readUnsignedInt16() - 4;
                int codepoint = reader.readUnsignedInt16();
                StringBuilder value = new StringBuilder();
                if (codepoint == MGRLVLLS) {
                    // MGRLVLLS data is 4-byte pairs of manager code point and level, so a 20-byte
                    // value prints five pairs.
                    for (int i = 0; i < parameterLength; i += 4) {
                        value.append(String.format("0x%04X:%d ", reader.readUnsignedInt16(), reader.readUnsignedInt16()));
                    }
                } else {
                    value.append(reader.readEncodedString(parameterLength, comm.SingleByteServerTransliterator));
                }
                System.out.printf("0x%04X %s%n", codepoint, value.toString().trim());
            }
            reader.close();
        } finally {
            comm.getSocket().close();
            server.shutdown();
        }
    }

    /** One EXCSAT request DSS with EXTNAM and MGRLVLLS. */
    private static byte[] excsat() throws Exception {
        byte[] extnam = "ServerAttributesExample".getBytes("Cp500");
        int[] levels = {0x1403, 7, 0x2407, 7, 0x240F, 7, 0x1440, 7, 0x1474, 5};
        ByteArrayOutputStream parameters = new ByteArrayOutputStream();
        // EXTNAM's length counts its 4 header bytes, which gives 27 for this 23-character name.
        parameters.write(ByteBuffer.allocate(4).putShort((short)(4 + extnam.length)).putShort((short)0x115E).array());
        parameters.write(extnam);
        // The five manager and level pairs fill 20 bytes, or 24 with the header.
        ByteBuffer managers = ByteBuffer.allocate(4 + 2 * levels.length).putShort((short)(4 + 2 * levels.length)).putShort((short)MGRLVLLS);
        for (int level : levels) managers.putShort((short)level);
        parameters.write(managers.array());
        // The EXCSAT object adds its own 4-byte header to the 51 parameter bytes, giving 55, and
        // the DSS header adds 6 more, giving 61.
        int ddmLength = 4 + parameters.size();
        return ByteBuffer.allocate(6 + ddmLength)
            .putShort((short)(6 + ddmLength)).put((byte)0xD0).put((byte)0x01).putShort((short)1)
            .putShort((short)ddmLength).putShort((short)0x1041).put(parameters.toByteArray()).array();
    }
}
