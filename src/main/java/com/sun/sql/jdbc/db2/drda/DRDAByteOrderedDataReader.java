/*
 * Reads DRDA replies from the connection's socket and decodes them. receive() loops over DSS
 * chunks. For each chunk, signalStartOfPacket parses the header, getBytesFromSocketIntoTempBuffer
 * copies the payload through the shared comm.socketBuffer into tempBuffer, and signalEndOfPacket
 * decides whether another chunk follows. The typed readers then decode integers, floats and
 * strings from tempBuffer at readPosition, in the byte order set by interpretAsBigEndian. After
 * bytes are cached and setToReadFromByteArray is called, they read from byteArray instead. The
 * socket-buffer cursors persist between replies, so bytes fetched past one reply stay buffered for
 * the next receive unless empty() or close() drops them.
 */
package com.sun.sql.jdbc.db2.drda;

import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilPagedTempBuffer;
import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;
import java.sql.SQLException;

// Provides random access to the bytes of a DRDA reply for reading data in big or
// little endian format.

public class DRDAByteOrderedDataReader {
    
    private static String footprint = "$Revision:   3.16.1.5  $";
    
    /**
     * Cursor into comm.socketBuffer. Bytes before it have been handed out; bytes from it up to
     * numBytesInBuffer are unconsumed network data.
     */
    private int numBytesReturnedFromBuffer;
    /**
     * Count of valid bytes the last socket read placed in comm.socketBuffer. empty() and close()
     * reset it and the cursor to 0, which abandons anything still buffered.
     */
    private int numBytesInBuffer;
    /**
     * While true, the socket copy methods keep reading until the full requested count is copied.
     * When false, they stop after a short socket read and return the count clipped through
     * lastNumBytesWriten.
     */
    private boolean cacheMoreData = true;
    /**
     * Destination end offset (offset plus bytes copied) of the latest socket copy; it is consulted
     * only when cacheMoreData is false.
     */
    private int lastNumBytesWriten = 0;
    
    /**
     * Bytes of the current chunk already accounted for, starting at the header length. packetSize
     * minus this is the payload still to copy.
     */
    public int numBytesReadFromCurrentPacket;
    /**
     * True while the reply still has a chunk to read. receive() sets it so the loop in
     * populateTempBuffer runs at least once, and signalEndOfPacket recomputes it after each chunk.
     */
    protected boolean moreDataToRead;
    /**
     * Length of the current chunk including its header, taken from the header or forced to 32767
     * for full extended-packet chunks.
     */
    public int packetSize;
    private int dssType;
    private int dssFlags;
    private int corrId;
    /**
     * Six-byte DSS header buffer. Continuation chunks of an extended packet don't refill it, so
     * their type, flags and correlation fields carry over from the first chunk.
     */
    private byte[] header;
    /**
     * Set while an extended packet has more continuation chunks. It makes the next
     * signalStartOfPacket read a 2-byte length instead of a 6-byte header.
     */
    private boolean depacketizingExtendedPacket;
    /**
     * -1 when the current extended chunk is full size and another follows; otherwise the payload
     * length of the final continuation chunk.
     */
    private short extPacketChunkLen;
    /**
     * Header bytes counted for the current extended chunk: 6 for the first, 2 for each
     * continuation.
     */
    private int extPacketHeaderLen;
    
    
    /**
     * Store the bytes read so far in our buffer.
     */
    byte [] byteArray;
    /**
     * The number of bytes read so far from the temp buffer.
     */
    public int readPosition;
    /**
     * The current read position in byteArray.
     */
    int byteArrayReadPosition;
    /**
     * The current position in byteArray for where to write cached bytes.
     */
    int byteArrayWritePosition;
    /**
     * The number of bytes in the temp buffer.
     */
    public int length;	
    /**
     * The number of bytes in byteArray.
     */
    int byteArrayLength;
    /**
     * A flag to indicate whether the bytes are to be read from byteArray or the temp buffer.
     */
    public boolean readFromByteArray;
    /**
     * Buffer to cache bytes.
     */
    UtilPagedTempBuffer tempBuffer;
  
    /**
     * Supplies the socket, the shared socketBuffer and its size, and the single- and multi-byte
     * server transliterators.
     */
    public DRDACommunication comm;
    
    /** Flag to indicate whether reading data assuming big endian. */
    public boolean interpretAsBigEndian;

    /**
     * The transliterator to use for turning bytes (ascii, ebcdic, etc.) into a string.
     */
    protected UtilTransliterator transliterator;
    /**
     * Preallocated byte array for use in reading small quantities of data.
     */
    protected byte[] staticByteArray;
    
    /** The socket from which replies are read. */
     private Socket socket;
     /**
      * Running total of query data payload. It starts at the first extended chunk and grows with
      * each continuation while summingQryDta is set.
      */
     public int queryDataLength;
     /**
      * Set in signalStartOfPacket when the bytes after the first extended header match the checked
      * pattern; it enables the summing into queryDataLength.
      */
     private boolean summingQryDta;
     /**
      * Read timeout in milliseconds passed to Socket.setSoTimeout, where 0 means reads block
      * without limit.
      */
     private int timeoutPeriodForReads;
    
    /**
     * Builds an empty reader for the connection. Since length starts at 0, nothing is readable
     * until receive() fills tempBuffer.
     */
    public DRDAByteOrderedDataReader (
        UtilTransliterator _transliterator,
        DRDACommunication _comm) {
            socket = _comm.getSocket();
            readPosition = 0;
            length = 0;
            tempBuffer = new UtilPagedTempBuffer();
            interpretAsBigEndian = true;
            staticByteArray = new byte[256];
            transliterator = _transliterator;
            comm = _comm;
            numBytesReadFromCurrentPacket = 0; 
            packetSize = 1024; 
            moreDataToRead = false; 
            header = new byte[6]; 
            depacketizingExtendedPacket = false; 
            extPacketChunkLen = 0;
            extPacketHeaderLen = 0;
            numBytesReturnedFromBuffer = 0;
            numBytesInBuffer = 0;
            timeoutPeriodForReads = 0;
            // The input stream is fetched once here and read directly by the socket copy methods.
            try {
                socketInputStream = socket.getInputStream();
            } catch (Exception e) {}
    }

    /**
     * Builds a reader over a temp buffer that already holds _length reply bytes, reading from
     * offset 0. A later receive() overwrites that buffer from offset 0.
     */
    public DRDAByteOrderedDataReader (
        UtilPagedTempBuffer _tempBuffer,
        int _length,
        UtilTransliterator _transliterator,
        DRDACommunication _comm) {
            socket = _comm.getSocket();
            readPosition = 0;
            length = _length;
            tempBuffer = _tempBuffer;
            interpretAsBigEndian = true;
            staticByteArray = new byte[256];
            transliterator = _transliterator;
            comm = _comm;
            packetSize = 1024; 
            moreDataToRead = false; 
            header = new byte[6]; 
            depacketizingExtendedPacket = false; 
            extPacketChunkLen = 0;
            extPacketHeaderLen = 0;
            numBytesReturnedFromBuffer = 0;
            numBytesInBuffer = 0;
            timeoutPeriodForReads = 0;
            try {
                socketInputStream = socket.getInputStream();
            } catch (Exception e) {}
    }
  public int getTimeOutValue() {
    return timeoutPeriodForReads;
  }
  /**
   * Applies the timeout to the socket at once. A read that exceeds it raises
   * SocketTimeoutException, an InterruptedIOException, which the socket copy methods turn into an
   * SQLException with message "SOCKETTIMEOUT".
   */
  public void setTimeOutValue(int value) throws Exception {
    timeoutPeriodForReads = value;
    socket.setSoTimeout(timeoutPeriodForReads);
  }  
    /**
     * Checks only the temp-buffer position, so it does not reflect byteArray reading.
     */
    public boolean atEndOfReply() throws UtilException {
            if (readPosition >= length)
            return true;
        return false;
    }
    
    public final long getRemainingBytes() { return (length - readPosition); }

    /**
     * Peek at the next integer and see if the integer matches what is passed in.  If it does
     * then return true, otherwise return false.
     **/
    public boolean peekAhead(int checkValue) throws UtilException {
        // Reads two bytes in the current byte order, then rewinds readPosition by 2. The value is
        // a signed short: FF FF reads as -1, not 65535, so a checkValue of 0x8000 or above matches
        // only when passed as its negative short value.
        short peekedValue = readInt16();
        readPosition -= 2;
        
        if (readPosition < 0) readPosition = 0;

        if (checkValue == peekedValue) return true;
        return false;
    }

    /**
     * Reset this class to start doing reads from its internal byte array.
     **/
    public void setToReadFromByteArray() {
        // Precondition: bytes were cached with cacheRemainingBytes or addBytesToCache. The write
        // position becomes the readable length and is reset to 0, so a later caching call
        // overwrites byteArray from its start.
        readFromByteArray = true;
        byteArrayReadPosition = 0;
        byteArrayLength = byteArrayWritePosition;
        byteArrayWritePosition = 0;
    }

    /**
     * Copy the remaining bytes of the reply into byteArray.
     **/
     public void cacheRemainingBytes () throws UtilException {
            // The 32767-byte cache is allocated on first use and reused, and the remaining reply
            // must fit in it. Example: length 500 with readPosition 120 copies 380 bytes and sets
            // the write position to 380.
            if (byteArray == null) byteArray = new byte[32767];

            byteArrayWritePosition = readBytes (byteArray, 0, (length-readPosition));
    }
    
    /**
     * Append numberOfBytes bytes of the reply to byteArray.
     **/                                 
    public void addBytesToCache (int numberOfBytes) throws UtilException {
        // Allocation is lazy here as in cacheRemainingBytes, so either call can come first.
        if (byteArray == null) {
            byteArray = new byte[32767];
        }
        
        // Bytes are appended at the current write position, which then advances by the requested
        // count.
        readBytes (byteArray, byteArrayWritePosition, numberOfBytes);
        byteArrayWritePosition += numberOfBytes;
    }
    
    /** Interpret subsequent data as big endian. */
    public void setToBigEndian() { interpretAsBigEndian = true; }
    
  /**
   * Returns the next byte from the source that readFromByteArray selects and advances that
   * source's position. Throws UtilException 1001 once the active source is exhausted.
   */
  public byte getByte() throws UtilException {
      if ( (readPosition >= length && !readFromByteArray) ||
     (byteArrayReadPosition == byteArrayLength && readFromByteArray) )
    throw new UtilException (1001);
      
      if (readFromByteArray) return byteArray[byteArrayReadPosition++];
      return tempBuffer.readByte(readPosition++);
    }
    
  /**
    * Copy up to length bytes from the current source into buffer and return the
    * number of bytes copied.
    **/
  public int getArrayOfBytes(byte[] buffer, int offset, int length)  throws UtilException {
      // Throws 1001 only when nothing remains. Otherwise it copies min(requested, remaining), so
      // the result can be short: with 10 bytes left, a request for 16 copies 10 and returns 10.
      int numberOfBytesRead;
      
      if ( (readPosition == this.length && !readFromByteArray) ||
     (byteArrayReadPosition == byteArrayLength && readFromByteArray) )
          throw new UtilException (1001);
      
      if (readFromByteArray) {
          numberOfBytesRead = Math.min(length, (byteArrayLength-byteArrayReadPosition));
          System.arraycopy(byteArray, byteArrayReadPosition, buffer, offset, numberOfBytesRead);
          byteArrayReadPosition += numberOfBytesRead;
      } else {
          // The parameter length shadows the field; this.length is the reply size in tempBuffer.
          int bytesAvailable = Math.min(length, this.length - readPosition);
          // readPosition advances by the count tempBuffer.read reports, not by the request.
          numberOfBytesRead = tempBuffer.read(readPosition, buffer, offset, bytesAvailable);
          readPosition += numberOfBytesRead;
      }
      
      return numberOfBytesRead;
  }
    
    /**
     * Read a length followed by its string, otherwise a second length followed by its string.
     * Mutually exclusive lengths basically.
     **/   
    public final String readMutuallyExclusiveFDOCAString (String nullString)
        throws UtilException {

        String stringToReturn = null;
        
        // The first length field names a string in the multi-byte server encoding. If it is 0, a
        // second field names one in the single-byte encoding. Example: 00 00 00 03 then three
        // bytes decodes those three bytes with the single-byte transliterator.
        short lengthOfString = readInt16();

        // Only one of these should have length > 0.
        // The server may fill out both lengths, so no check is made for that condition.
        if (lengthOfString != 0) {
            stringToReturn = readEncodedString(lengthOfString, comm.MultiByteServerTransliterator);
            // Read the zero pad bytes to keep us aligned.
            readAndDiscardBytes(2);
        } else {
            // This is the length if the above length is zero.
            lengthOfString = readInt16();
            // Both fields zero yields nullString, whatever the caller passed, including null.
            if (lengthOfString == 0) stringToReturn = nullString;
            else stringToReturn = readEncodedString(lengthOfString, comm.SingleByteServerTransliterator);
        }

        return stringToReturn;
    }


    /**
     * Same as above, but returns the given default value as a string if both lengths are zero.
     **/
    public final String readMutuallyExclusiveFDOCAString (int defaultReturnValue)
        throws UtilException {

        String stringToReturn = null;
        short lengthOfString = readInt16();

        // Only one of these should have length > 0.
        // The server may fill out both lengths, so no check is made for that condition.
        if (lengthOfString != 0) {
            stringToReturn = readEncodedString(lengthOfString, comm.MultiByteServerTransliterator);
            // Read the zero pad bytes to keep us aligned.
            readAndDiscardBytes(2);
        } else {
            // This is the length if the above length is zero; if it is zero too,
            // the default value is returned.
            lengthOfString = readInt16();
            // Both fields zero yields the default as decimal text, so 0 becomes "0".
            if (lengthOfString == 0) stringToReturn = Integer.toString(defaultReturnValue);
            else stringToReturn = readEncodedString(lengthOfString, comm.SingleByteServerTransliterator);
        }

        return stringToReturn;
    }
    
  public byte readInt8 ()  throws UtilException {
      return getByte();
  }

  public short readUnsignedInt8 ()  throws UtilException {
      // Example: byte 0xF0 is -16 from getByte but 240 here.
      return (short)(getByte() & 0x00FF); //0x00FF to drop sign extension
  }

  public int readUnsignedInt8asInt()  throws UtilException {
      // Same mask as readUnsignedInt8, widened to int so callers need no cast.
      return getByte() & 0x00FF; //0x00FF to drop sign extension
  }

  public short readInt16()  throws UtilException {
          if (interpretAsBigEndian) {
                // Java evaluates the left getByte() first, so the first wire byte is the high byte
                // here: 12 34 gives 0x1234, while the little-endian branch gives 0x3412. The short
                // cast keeps the sign, so 80 00 gives -32768.
                return (short)(((getByte()&0x00FF)<<8) |
                 (getByte()&0x00FF));
          }
          else {
                return (short)((getByte()&0x00FF) |
                ((getByte()&0x00FF)<<8));
        }
    }     

  public int readUnsignedInt16 ()  throws UtilException {

          if (interpretAsBigEndian) {
                // Without a short cast the result stays in 0..65535, so FF FE gives 65534 rather
                // than -2.
                return (((getByte()&0x00FF)<<8) |
                 (getByte()&0x00FF));
          }
          else {
                return ((getByte()&0x00FF) |
                ((getByte()&0x00FF)<<8));
        }
    }     

  public int readInt32 ()  throws UtilException {

      int toReturn = 0;
      // The four bytes are staged in the shared staticByteArray, which every multi-byte numeric
      // reader reuses.
      getArrayOfBytes(staticByteArray, 0, 4);

          if (interpretAsBigEndian) {
                // Example: 00 00 01 00 gives 256 big endian and 65536 little endian. The top byte
                // shifted by 24 sets the sign, so FF FF FF FF gives -1.
                toReturn = (((staticByteArray[0]&0x00FF) << 24) +
                            ((staticByteArray[1]&0x00FF) << 16) +
                            ((staticByteArray[2]&0x00FF) <<  8) +
                            ((staticByteArray[3]&0x00FF) <<  0));
           }
          else {
                toReturn = (((staticByteArray[0]&0x00FF) <<  0) +
                            ((staticByteArray[1]&0x00FF) <<  8) +
                            ((staticByteArray[2]&0x00FF) << 16) +
                            ((staticByteArray[3]&0x00FF) << 24));
        }

      return toReturn;
    }     
    
  public long readUnsignedInt32 ()  throws UtilException {

      long toReturn = 0;
      getArrayOfBytes(staticByteArray, 0, 4);

          if (interpretAsBigEndian) {
                // The 0xFFL masks make the arithmetic long, so FF FF FF FF gives 4294967295
                // instead of -1.
                toReturn = (((staticByteArray[0]&0x00FFL) << 24) +
                            ((staticByteArray[1]&0x00FFL) << 16) +
                            ((staticByteArray[2]&0x00FFL) <<  8) +
                            ((staticByteArray[3]&0x00FFL) <<  0));
           }
          else {
                toReturn = (((staticByteArray[0]&0x00FFL) <<  0) +
                            ((staticByteArray[1]&0x00FFL) <<  8) +
                            ((staticByteArray[2]&0x00FFL) << 16) +
                            ((staticByteArray[3]&0x00FFL) << 24));
        }
  
      return toReturn;
  }
  
  public float readIEEE32BitFloat ()  throws UtilException {
      // Reinterprets the 32 bits as an IEEE 754 float after byte ordering, so 3F 80 00 00 read big
      // endian is 1.0f.
      return Float.intBitsToFloat (readInt32());
  }
  
  public long readInt64 ()  throws UtilException {

      long toReturn = 0;
      // Each of the eight bytes is masked with 0xFFL before shifting, so shifts of 32 and above
      // don't lose bits to int arithmetic.
      getArrayOfBytes(staticByteArray, 0, 8);
      
          if (interpretAsBigEndian) {
                toReturn = (((staticByteArray[0]&0xFFL) << 56) +
                            ((staticByteArray[1]&0xFFL) << 48) +
                            ((staticByteArray[2]&0xFFL) << 40) +
                            ((staticByteArray[3]&0xFFL) << 32) +
                            ((staticByteArray[4]&0xFFL) << 24) +
                            ((staticByteArray[5]&0xFFL) << 16) +
                            ((staticByteArray[6]&0xFFL) <<  8) +
                            ((staticByteArray[7]&0xFFL) <<  0));
          }
          else {
                toReturn = (((staticByteArray[0]&0xFFL) <<  0) +
                            ((staticByteArray[1]&0xFFL) <<  8) +
                            ((staticByteArray[2]&0xFFL) << 16) +
                            ((staticByteArray[3]&0xFFL) << 24) +
                            ((staticByteArray[4]&0xFFL) << 32) +
                            ((staticByteArray[5]&0xFFL) << 40) +
                            ((staticByteArray[6]&0xFFL) << 48) +
                            ((staticByteArray[7]&0xFFL) << 56));
        }
  
      return toReturn;
  }

  public double readIEEE64BitDouble ()  throws UtilException {
      // Same bit reinterpretation at 64 bits: 3F F0 00 00 00 00 00 00 read big endian is 1.0.
      return Double.longBitsToDouble (readInt64());
  }

    public String readString(int numberOfBytes) throws UtilException {
        // Reuses the transliterator's cache array unless the bytes to read exceed it. The
        // allocation is capped by what remains, so a large declared length doesn't allocate beyond
        // the available data.
        byte[] buffer = transliterator.getBytesCache();
        int bytesToAllocate = Math.min(numberOfBytes, getAvailableByteCount());
        byte[] bytes = (bytesToAllocate > buffer.length) ? new byte[bytesToAllocate] : buffer;
        int numBytesInString = getArrayOfBytes(bytes, 0, numberOfBytes);
        // Only the bytes actually copied are decoded, so near the end the string can be shorter
        // than numberOfBytes.
        return transliterator.decode(bytes, 0, numBytesInString);
    }
    
    public int readBytes(byte[] buffer, int offset, int length) throws UtilException {
        // Alias used by the caching and stream code; it reads from the active source.
        return getArrayOfBytes(buffer, offset, length);
    }

    private int getAvailableByteCount() {
        // Clamped at 0 because readAndDiscardBytes can move a position past the end.
        int available = readFromByteArray ? (byteArrayLength - byteArrayReadPosition) : (length - readPosition);
        return Math.max(available, 0);
    }
    
    /**
     * Return an InputStream that can access the bytes in this buffer.
     *
     **/
    public InputStream getInputStream(final int lenBytes) throws UtilException {
      // The stream covers the next lenBytes bytes of the active source and shares this reader's
      // position. Other reads made while it is open consume the same bytes.
      return new InputStream() {
          private int     readSoFar;
          private int     totalLen  = lenBytes;
          private boolean atEnd             = false;
          public int read() throws IOException {
              if(readSoFar<totalLen) {
                  try {
                      // An exhausted source reads as end of stream here rather than as an error.
                      byte bb = getByte();
                      readSoFar++;
                      return bb & 0x00FF; //0x00FF to drop sign extension
                  }catch(UtilException UE) {
                      return -1;
                  }
              }
              if(atEnd)
                  return -1;
              atEnd = true;
              return -1;
          }
          
          public int read(byte[]buff, int off, int len) throws IOException {
              // Bytes still owed to the stream. A request within it is served whole, a larger one
              // is cut to the remainder, and none left returns -1. Example: with lenBytes 100 and
              // 90 read, a request for 32 returns 10.
              int dif  = totalLen - readSoFar;
              if (dif >= len) {
                  try {
                      readBytes(buff, off, len);
                      readSoFar += len;
                  }catch(UtilException UE) {
                      // A failed bulk read surfaces as an IOException without the UtilException's
                      // details.
                      throw new IOException();
                  }
                  return len;
              }
              if (dif > 0) {
                  try {
                      readBytes(buff, off, dif);
                      readSoFar = totalLen;
                      atEnd = true;
                  }catch(UtilException UE) {
                      throw new IOException();
                  }
                  return dif;
              }
              atEnd = true;
              return -1;
          }
          
          public void close() throws IOException {
              // Closing skips whatever the caller didn't read, leaving the reader just past the
              // lenBytes span: totalLen 100 with 30 read discards 70.
              int dif = totalLen - readSoFar;
              if(dif>0) {
                  try {
                      readAndDiscardBytes(dif);
                  }catch(UtilException UE) {
                      throw new IOException();
                  }
              }
              readSoFar = totalLen;
              atEnd = true;
          }
      };
    }
    
    /**
     * Return an ASCII InputStream that can access the bytes in this buffer.
     *
     **/  
    public InputStream getAsciiStream(int lenBytes) throws UtilException {
        // The transliterator decodes from the bounded byte stream, so at most lenBytes bytes are
        // consumed.
        return transliterator.decodeAsAsciiStream(getInputStream(lenBytes));
    }
    
    public Reader getReader(int lenBytes)  throws UtilException {
        // The same bound applies: the Reader decodes characters from the lenBytes span only.
        return transliterator.decodeAsReader(getInputStream(lenBytes));
    }
    
    /**
     * Skip the given number of bytes in the current source.
     *
     **/
    public void readAndDiscardBytes (int numberOfBytesToDiscard)
         throws UtilException {
        // Zero or negative counts are ignored. No end check is made, so the position can pass the
        // end; reads then throw 1001 and getAvailableByteCount reports 0.
        if (numberOfBytesToDiscard > 0) {
            if (readFromByteArray) byteArrayReadPosition += numberOfBytesToDiscard;
            else readPosition += numberOfBytesToDiscard;
        }
    }


    
    public String readEncodedString(int numberOfBytes, UtilTransliterator trans) throws UtilException {
        // A zero length returns an empty string without touching the reply.
        if ( numberOfBytes == 0 ) {
            return new String();
        }
        // The given transliterator is swapped in for the readString call and restored after it
        // returns.
        UtilTransliterator save = transliterator;
        transliterator = trans;
        String decodedString = readString (numberOfBytes);
        transliterator = save;
        return decodedString;
    }
  
    public String[] readDelimitedString(int count,int numberOfBytes, short delimeter, UtilTransliterator trans) 
    throws UtilException {
        // A zero length returns count null entries and consumes nothing.
        if ( numberOfBytes == 0 ) {
            return new String[count];
        }
        UtilTransliterator save = transliterator;
        transliterator = trans;
        int i = 0, start = 0;
        String[] result = new String[count];
        // All available bytes up to numberOfBytes are consumed in one read, even if the loop fills
        // the result before reaching them all.
        byte [] bytes = new byte[Math.min(numberOfBytes, getAvailableByteCount())];
        getArrayOfBytes(bytes, 0,bytes.length);
        for ( int j = 0 ; j < bytes.length && i < count ; j++ ) {
            // Only the low 8 bits of delimeter are compared. Example: count 3, bytes ab;cd and ';'
            // give "ab" at j=2 and "cd" at the last byte, leaving the third entry null. A trailing
            // delimiter adds no empty entry.
            if ( bytes[j] == (byte) delimeter ) {
                result[i++] =  transliterator.decode(bytes,start, (j-start));
                start = j+1;
            }
            else if ( j == ( bytes.length - 1) ) {
                result[i] = transliterator.decode(bytes,start, (j+1 - start));
            }
        }
        transliterator = save;
        return result;
    }
    
    // Force the buffer to receive data from the network.
    public void receive () throws UtilException, SQLException {
        // Replaces the current reply: every chunk's payload, without headers, is written to
        // tempBuffer from offset 0, and length becomes the total. Bytes still in the socket buffer
        // from an earlier read are used first.
        readPosition = 0;
        numBytesReadFromCurrentPacket = 0;
        moreDataToRead = true;
        length = populateTempBuffer();
    }

    private int populateTempBuffer() throws UtilException, SQLException {        
        // Each chunk's payload is appended at the running total. The loop ends once
        // signalEndOfPacket finds no chained or continuation chunk.
        int numTotalBytes=0;
        int thisRead = 0;
        while ( moreDataToRead ) {
            signalStartOfPacket ();
            thisRead=getNumBytesLeftInCurrentPacket();
            numTotalBytes+=getBytesFromSocketIntoTempBuffer (numTotalBytes, thisRead);
            signalEndOfPacket ();
        }
        return numTotalBytes;
    }
    
    
    public void discardWireBytes() 
    throws UtilException, SQLException {
        // The first empty() drops unread reply bytes and buffered socket data. The second marks
        // the reply that receive() just read as fully consumed.
        empty();
        receive();
        empty();
        
    }
    public void empty() throws  UtilException {
        // Marks the reply consumed and forgets comm.socketBuffer's contents, so the next socket
        // copy starts with a fresh socket read.
        readPosition=length;
        numBytesInBuffer = 0;
        numBytesReturnedFromBuffer = 0;
    }
    
    public void close() throws UtilException {
        // Does the same as empty(), then also truncates the temp buffer.
        readPosition=length;
        numBytesInBuffer = 0;
        numBytesReturnedFromBuffer = 0;
        if (tempBuffer!=null)
            tempBuffer.truncate(true);        
    }

    /**
     * Parses the next chunk header and sets packetSize and numBytesReadFromCurrentPacket so
     * getNumBytesLeftInCurrentPacket gives the payload size. A normal chunk has a 6-byte header
     * with a big-endian length in bytes 0-1. A length of 65535 starts an extended packet, whose
     * chunks count as 32767 bytes each; every continuation begins with a 2-byte length, where FF
     * FF means another full chunk follows.
     */
    protected void signalStartOfPacket () throws UtilException, SQLException {
        int chunkLen;
        
        /* first 6 bytes into header */
        if (!depacketizingExtendedPacket) {
            int headerLen = 6;
            while (headerLen > 0) {
                // getArrayOfBytesFromSocket returns the count copied, so the loop continues until
                // all six header bytes are in place.
                headerLen -= getArrayOfBytesFromSocket (header, 6 - headerLen, headerLen);
            }
        }
        
        chunkLen = (header[0] & 0xff) << 8;
        chunkLen += (header[1] & 0xff);
        
        
        // Is this part of an extended packet , the header has its extended length flag on.
        if (chunkLen == 65535 || depacketizingExtendedPacket) {
            
            if (depacketizingExtendedPacket) {
                byte[] exthead;
                // If this is not the first chunk of an extended Packet, we have to read 2 bytes to get the true length.
                exthead = new byte[2];
                getArrayOfBytesFromSocket(exthead, 0, 2);
                
                // Example: continuation bytes 01 00 give 256, so extPacketChunkLen is 254,
                // packetSize 256, and 254 payload bytes follow as the last chunk of the extended
                // packet.
                chunkLen =  ((exthead[0] & 0xff) << 8) + ((exthead [1] & 0xff) << 0);
                
                if ((short) chunkLen == (short) -1) {
                    chunkLen = 32767;
                    extPacketChunkLen = (short)-1;
                    // A full continuation adds 32767 - 2 = 32765 payload bytes to the query data
                    // total.
                    if(summingQryDta )queryDataLength +=chunkLen-2; // -header len
                }
                else {
                    extPacketChunkLen = (short) chunkLen;
                    extPacketChunkLen -= 2;
                    if(summingQryDta )queryDataLength +=extPacketChunkLen;//increment query data len (only on exts)
                }
                extPacketHeaderLen = 2;
            } else { /* !depacketizingExtendedPacket)*/
                depacketizingExtendedPacket = true;
                chunkLen = 32767;
                extPacketChunkLen = (short)-1;
                // The first extended chunk carries 32767 - 6 = 32761 payload bytes.
                extPacketHeaderLen = 6;
                // Extract the data length of query data chunks straight after the DSS header
                if (peekCachedByte(0) == (byte)0x80
                        && peekCachedByte(1) == (byte)0x04
                        && peekCachedByte(2) == (byte)0x24     //next is sqlda
                        && peekCachedByte(3) == (byte)0x1b )//sqldata lid
                {
                    // The total starts at 32767 - 10 = 32757 for the first chunk.
                    queryDataLength = chunkLen - 10;
                    summingQryDta = true;// sum of cont DSS data blocks
                }
            }
        } /* (chunkLen == extendedLenFlag || depacketizingExtendedPacket) */
        
        // Example: header byte 3 = 0x53 gives dssType 3 and dssFlags 0x50. For continuation chunks
        // these come from the first chunk's retained header.
        dssType = header[3] & 0xf;
        dssFlags = header[3] & 0xf0;
        corrId = (header[4] & 0xff) << 8;
        corrId += header[5] & 0xff;
        packetSize = chunkLen;
        
        // The header counts as already read, so a normal chunk of length 106 leaves 100 payload
        // bytes.
        if (!depacketizingExtendedPacket)
            numBytesReadFromCurrentPacket = 6;
        else {
            numBytesReadFromCurrentPacket = extPacketHeaderLen;
            // Cleared at the final continuation so signalEndOfPacket stops there unless the DSS
            // flags chain another chunk.
            if (extPacketChunkLen != -1)
                depacketizingExtendedPacket = false;
        }
    }

    /**
     * Payload bytes still to copy for the current chunk; 0 once the reply is complete.
     */
    public final int getNumBytesLeftInCurrentPacket () throws UtilException {        
        if (!moreDataToRead) return 0;
        return (packetSize - numBytesReadFromCurrentPacket);
    }

    protected void signalEndOfPacket () throws UtilException {
        numBytesReadFromCurrentPacket = 0;
        
        // Check to see if we have more data to read and set a flag appropriately,
        // since we didn't know we were done with a non terminal data item until
        // we got here.            
        if ((dssFlags & 0x40) != 0) {
            // Example: dssFlags 0x50 includes the 0x40 bit, so populateTempBuffer reads another
            // chunk.
            moreDataToRead = true;
        } 
        else if (depacketizingExtendedPacket && extPacketChunkLen == -1) {
            // A full extended chunk was just read, so a continuation must follow even without the
            // chaining flag.
            moreDataToRead = true;
        } 
        else {
            moreDataToRead = false;
        }
    }
    

    /**
     * Reads offset bytes ahead without moving the position. Only the current position is checked
     * against the end, so the caller keeps offset within the data.
     */
    public byte peekByte(int offset) throws UtilException {        
        if ((readPosition >= length && !readFromByteArray) || 
            (byteArrayReadPosition == byteArrayLength && readFromByteArray))
                throw new UtilException (1001);
        if (readFromByteArray) return byteArray[byteArrayReadPosition + offset];
        return tempBuffer.readByte( (long)readPosition + offset);
    }
    
    public byte peekCachedByte(int offset) throws UtilException {
        // Reads from the raw socket buffer rather than the reply, without consuming bytes or
        // fetching more.
        if( (numBytesReturnedFromBuffer + offset) > numBytesInBuffer )
            throw new UtilException (1025);
        return comm.socketBuffer[numBytesReturnedFromBuffer+offset];
    }
    
    
    
    /**
     * Stream from the constructor's socket, read directly into comm.socketBuffer in pieces of up
     * to socketBufferSize.
     */
    private InputStream socketInputStream = null;
    /**
     * Copies length bytes of raw wire data into temp_array at offset. It serves them from
     * comm.socketBuffer first, refills that buffer with one socket read when it runs short, and
     * recurses for the rest. Example: 6 wanted with 2 buffered copies 2, reads the socket, then
     * recurses for 4 at offset + 2. A read timeout becomes SQLException "SOCKETTIMEOUT", and other
     * I/O errors become UtilException 1018 with the message.
     */
    public int getArrayOfBytesFromSocket
    (byte[] temp_array, int offset, int length) throws UtilException, SQLException 
    {        
        /** ----------------------------------------------------------------
            if there are any bytes left in input stream, return requesting number (if there's
        enough), or return what's there and then some.
     ----------------------------------------------------------------- */
        
        int bytesAvailableInBuffer = numBytesInBuffer - numBytesReturnedFromBuffer;
        
        if (length > 0 ) {
            if (length <= bytesAvailableInBuffer) {
                System.arraycopy(comm.socketBuffer, numBytesReturnedFromBuffer, temp_array, offset, length);
                numBytesReturnedFromBuffer += length;
                lastNumBytesWriten = offset+length;
            } else {
                int numBytesLeftToGet = length;
                if (bytesAvailableInBuffer > 0) {
                    System.arraycopy(
                        comm.socketBuffer, numBytesReturnedFromBuffer, temp_array, offset, bytesAvailableInBuffer);
                        numBytesLeftToGet -= bytesAvailableInBuffer;
                        numBytesReturnedFromBuffer = numBytesInBuffer;
                        lastNumBytesWriten = offset+bytesAvailableInBuffer;
                }
                
                if (numBytesLeftToGet > 0) {
                    try {
                        // The refill writes from index 0, so every earlier buffered byte must
                        // already be handed out, which the copy just above ensures.
                        numBytesInBuffer = socketInputStream.read(comm.socketBuffer, 0, comm.socketBufferSize);
                        
                        if (numBytesInBuffer == -1) {
                            throw new UtilException(1002);
                        }
                    } catch (InterruptedIOException e) {
                            throw new SQLException ("SOCKETTIMEOUT");    
                    } catch (IOException e) {
                            throw new UtilException(1018,e.getMessage());   
                    }
                    numBytesReturnedFromBuffer = 0;
                    
                    // When cacheMoreData is false, a short read caps the remaining request at what
                    // arrived, and an empty read passes -1 so the recursive call copies nothing.
                    if (!cacheMoreData) {
                        if (numBytesInBuffer > 0) {
                            if ((numBytesInBuffer < comm.socketBufferSize) &&
                                (numBytesLeftToGet >= numBytesInBuffer)) {
                                numBytesLeftToGet = numBytesInBuffer;
                            }
                        } else {
                            numBytesLeftToGet = -1;
                        }
                        
                    }
                    // The recursive call writes just after the bytes already copied from the
                    // buffer.
                    getArrayOfBytesFromSocket(temp_array, offset+bytesAvailableInBuffer, numBytesLeftToGet);
                }
            }
        }
        
        
        if (!cacheMoreData) {
            if (lastNumBytesWriten < length) {
                length = lastNumBytesWriten;
            }
        }
        
        // With cacheMoreData true, the requested length is returned once all of it has been
        // copied.
        return length;
        
    }
    
    /**
     * Uses the same refill-and-recurse scheme as getArrayOfBytesFromSocket, but writes into
     * tempBuffer at a long offset. populateTempBuffer uses it to append each chunk's payload at
     * the reply's running length.
     */
    public int getBytesFromSocketIntoTempBuffer(long offset, int length) throws UtilException, SQLException 
    {        
        /** ----------------------------------------------------------------
            if there are any bytes left in input stream, return requesting number (if there's
        enough), or return what's there and then some.
     ----------------------------------------------------------------- */
        
        int bytesAvailableInBuffer = numBytesInBuffer - numBytesReturnedFromBuffer;
        
        if (length > 0 ) {
            if (length <= bytesAvailableInBuffer) {
                tempBuffer.write(offset,comm.socketBuffer, numBytesReturnedFromBuffer, length);
                numBytesReturnedFromBuffer += length;
                lastNumBytesWriten = (int)(offset+length);
            } else {
                int numBytesLeftToGet = length;
                if (bytesAvailableInBuffer > 0) {
                    tempBuffer.write(offset,
                        comm.socketBuffer, numBytesReturnedFromBuffer, bytesAvailableInBuffer);
                        numBytesLeftToGet -= bytesAvailableInBuffer;
                        numBytesReturnedFromBuffer = numBytesInBuffer;
                        lastNumBytesWriten = (int)(offset+bytesAvailableInBuffer);
                }
                
                if (numBytesLeftToGet > 0) {
                    try {
                        // This is the same single socket read as in getArrayOfBytesFromSocket. The
                        // shared buffer is refilled from index 0 after the buffered bytes are
                        // written out.
                        numBytesInBuffer = socketInputStream.read(comm.socketBuffer, 0, comm.socketBufferSize);
                        
                        if (numBytesInBuffer == -1) {
                            throw new UtilException(1002);
                        }
                    } catch (InterruptedIOException e) {
                            throw new SQLException ("SOCKETTIMEOUT");    
                    } catch (IOException e) {
                            throw new UtilException(1018,e.getMessage());   
                    }
                    numBytesReturnedFromBuffer = 0;
                    
                    if (!cacheMoreData) {
                        if (numBytesInBuffer > 0) {
                            if ((numBytesInBuffer < comm.socketBufferSize) &&
                                (numBytesLeftToGet >= numBytesInBuffer)) {
                                numBytesLeftToGet = numBytesInBuffer;
                            }
                        } else {
                            numBytesLeftToGet = -1;
                        }
                        
                    }
                    // Continues at offset plus the bytes already written from the socket buffer,
                    // so the chunk stays contiguous in tempBuffer.
                    getBytesFromSocketIntoTempBuffer(offset+bytesAvailableInBuffer, numBytesLeftToGet);
                }
            }
        }
        
        
        if (!cacheMoreData) {
            if (lastNumBytesWriten < length) {
                length = lastNumBytesWriten;
            }
        }
        
        // Returns the requested length, so populateTempBuffer's running total grows by exactly one
        // chunk's payload.
        return length;
        
    }
}
