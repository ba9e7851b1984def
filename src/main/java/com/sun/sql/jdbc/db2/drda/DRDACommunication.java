package com.sun.sql.jdbc.db2.drda;

import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.net.Socket;

// The connection to a DRDA server whose replies DRDAByteOrderedDataReader reads.

public class DRDACommunication {

    /** Bytes read from the socket and not yet taken by the reader. */
    public int socketBufferSize = 32767;
    public byte[] socketBuffer = new byte[socketBufferSize];

    /** EBCDIC, the code page of DDM character parameters. */
    public UtilTransliterator SingleByteServerTransliterator = new UtilTransliterator("Cp500");
    public UtilTransliterator MultiByteServerTransliterator = new UtilTransliterator("UTF-8");

    private Socket socket;

    public DRDACommunication (String host, int port) throws IOException {
        socket = new Socket(host, port);
    }

    public Socket getSocket() { return socket; }
}
