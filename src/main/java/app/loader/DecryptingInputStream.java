/*
 * Wraps an input stream and returns its content decrypted, 16 bytes at a time, with table-driven
 * inverse cipher rounds. fillBuffer reads a whole block, decryptBlock turns inputBlock into
 * outputBlock, and the read methods serve outputBlock bytes from bufferPosition up to bufferLimit.
 * A one-byte lookahead shows which block is the last, so its padding can be cut.
 */
package app.loader;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream
  extends FilterInputStream
{
  private static final byte[] inverseSbox = AesCipher.inverseSBox;
  private static final int[] inverseTable0 = AesCipher.inverseTable0;
  private static final int[] inverseTable1 = AesCipher.inverseTable1;
  private static final int[] inverseTable2 = AesCipher.inverseTable2;
  private static final int[] inverseTable3 = AesCipher.inverseTable3;
  private final byte[] inputBlock = new byte[16];
  private final byte[] outputBlock = new byte[16];
  /**
   * Lookahead byte: Integer.MAX_VALUE means not read yet, and -1 means the wrapped stream has
   * ended.
   */
  private int pendingByte = Integer.MAX_VALUE;
  /**
   * Both start at 16, so the first read sees an empty buffer and fills it.
   */
  private int bufferPosition = 16;
  private int bufferLimit = 16;
  private final int rounds;
  private final int[] roundKeys;
  private final int[] state = new int[4];
  /**
   * Inverse of the given index table; it picks which state word supplies each byte lane of each
   * column.
   */
  private final byte[][] inverseKeyIndex;

  public DecryptingInputStream(InputStream input, int rounds, byte[] key, byte[][] indexTable)
  {
    super(input);
    this.rounds = rounds;
    // decryptBlock uses 4 * (rounds + 1) key words, so rounds = 10 needs 44.
    roundKeys = AesCipher.expandDecryptionKey(key, rounds);
    inverseKeyIndex = invertIndexTable(indexTable);
  }

  // Decrypts one 16-byte block; inverseKeyIndex selects which state word feeds each column
  private void decryptBlock(byte[] input, byte[] output)
  {
  	// Bytes are packed big-endian; the first byte needs no mask because its sign bits shift out
  	// past bit 31.
  	state[0] = (input[0] << 24 | (0xFF & input[1]) << 16 | (0xFF & input[2]) << 8 | 0xFF & input[3]) ^ roundKeys[0];
  	state[1] = (input[4] << 24 | (0xFF & input[5]) << 16 | (0xFF & input[6]) << 8 | 0xFF & input[7]) ^ roundKeys[1];
  	state[2] = (input[8] << 24 | (0xFF & input[9]) << 16 | (0xFF & input[10]) << 8 | 0xFF & input[11]) ^ roundKeys[2];
  	state[3] = (input[12] << 24 | (0xFF & input[13]) << 16 | (0xFF & input[14]) << 8 | 0xFF & input[15]) ^ roundKeys[3];

    int k = 4;
    // Each middle round mixes one byte from four state words through the four tables, plus four
    // key words; temporaries hold the results because the old words are still being read.
    for (int i = 1; i < rounds; i++) {
      int t0 = inverseTable0[state[inverseKeyIndex[0][0]] >>> 24] ^ inverseTable1[0xFF & state[inverseKeyIndex[1][0]] >>> 16] ^ inverseTable2[0xFF & state[inverseKeyIndex[2][0]] >>> 8] ^ inverseTable3[state[inverseKeyIndex[3][0]] & 0xFF] ^ roundKeys[k];
      int t1 = inverseTable0[state[inverseKeyIndex[0][1]] >>> 24] ^ inverseTable1[0xFF & state[inverseKeyIndex[1][1]] >>> 16] ^ inverseTable2[0xFF & state[inverseKeyIndex[2][1]] >>> 8] ^ inverseTable3[state[inverseKeyIndex[3][1]] & 0xFF] ^ roundKeys[k + 1];
      int t2 = inverseTable0[state[inverseKeyIndex[0][2]] >>> 24] ^ inverseTable1[0xFF & state[inverseKeyIndex[1][2]] >>> 16] ^ inverseTable2[0xFF & state[inverseKeyIndex[2][2]] >>> 8] ^ inverseTable3[state[inverseKeyIndex[3][2]] & 0xFF] ^ roundKeys[k + 2];
      int t3 = inverseTable0[state[inverseKeyIndex[0][3]] >>> 24] ^ inverseTable1[0xFF & state[inverseKeyIndex[1][3]] >>> 16] ^ inverseTable2[0xFF & state[inverseKeyIndex[2][3]] >>> 8] ^ inverseTable3[state[inverseKeyIndex[3][3]] & 0xFF] ^ roundKeys[k + 3];
      state[0] = t0;
      state[1] = t1;
      state[2] = t2;
      state[3] = t3;
      k += 4;
    }

    // The last round uses the inverse S-box and XORs each byte with the matching byte of the final
    // key words.
    int w0 = roundKeys[k];
    output[0] = (byte) (w0 >>> 24 ^ inverseSbox[state[inverseKeyIndex[0][0]] >>> 24]);
    output[1] = (byte) (w0 >>> 16 ^ inverseSbox[0xFF & state[inverseKeyIndex[1][0]] >>> 16]);
    output[2] = (byte) (w0 >>> 8 ^ inverseSbox[0xFF & state[inverseKeyIndex[2][0]] >>> 8]);
    output[3] = (byte) (w0 ^ inverseSbox[state[inverseKeyIndex[3][0]] & 0xFF]);

    int w1 = roundKeys[k + 1];
    output[4] = (byte) (w1 >>> 24 ^ inverseSbox[state[inverseKeyIndex[0][1]] >>> 24]);
    output[5] = (byte) (w1 >>> 16 ^ inverseSbox[0xFF & state[inverseKeyIndex[1][1]] >>> 16]);
    output[6] = (byte) (w1 >>> 8 ^ inverseSbox[0xFF & state[inverseKeyIndex[2][1]] >>> 8]);
    output[7] = (byte) (w1 ^ inverseSbox[state[inverseKeyIndex[3][1]] & 0xFF]);

    int w2 = roundKeys[k + 2];
    output[8] = (byte) (w2 >>> 24 ^ inverseSbox[state[inverseKeyIndex[0][2]] >>> 24]);
    output[9] = (byte) (w2 >>> 16 ^ inverseSbox[0xFF & state[inverseKeyIndex[1][2]] >>> 16]);
    output[10] = (byte) (w2 >>> 8 ^ inverseSbox[0xFF & state[inverseKeyIndex[2][2]] >>> 8]);
    output[11] = (byte) (w2 ^ inverseSbox[state[inverseKeyIndex[3][2]] & 0xFF]);

    int w3 = roundKeys[k + 3];
    output[12] = (byte) (w3 >>> 24 ^ inverseSbox[state[inverseKeyIndex[0][3]] >>> 24]);
    output[13] = (byte) (w3 >>> 16 ^ inverseSbox[0xFF & state[inverseKeyIndex[1][3]] >>> 16]);
    output[14] = (byte) (w3 >>> 8 ^ inverseSbox[0xFF & state[inverseKeyIndex[2][3]] >>> 8]);
    output[15] = (byte) (w3 ^ inverseSbox[state[inverseKeyIndex[3][3]] & 0xFF]);
  }

  /**
   * Returns bufferLimit; input that ends partway through a block raises EOFException.
   */
  private int fillBuffer()
    throws IOException
  {
    if (pendingByte == Integer.MAX_VALUE) {
      pendingByte = in.read();
    }
    // A new block is decrypted only after the current one has been fully consumed, and only
    // while the stream has not ended.
    if (bufferPosition == 16 && pendingByte >= 0)
    {
      inputBlock[0] = (byte) pendingByte;
      int i = 1;
      while (i < 16)
      {
        // read may return fewer bytes than asked, so it loops until all 16 are in.
        int count = in.read(inputBlock, i, 16 - i);
        if (count < 0) {
          throw new EOFException("Input ends inside a block");
        }
        i += count;
      }
      decryptBlock(inputBlock, outputBlock);
      // If this lookahead returns -1 and the block ends in 5, bufferLimit becomes 11 and only 11
      // bytes are served.
      pendingByte = in.read();
      bufferPosition = 0;
      // at end of stream the last byte of the final block holds the padding length
      bufferLimit = pendingByte < 0 ? 16 - (0xFF & outputBlock[15]) : 16;
    }
    return bufferLimit;
  }

  /**
   * Inverts each row as inverted[i][indexTable[i][j]] = j, so {1, 2, 3, 0} becomes {3, 0, 1, 2};
   * each row must hold every index below its length exactly once.
   */
  private static byte[][] invertIndexTable(byte[][] indexTable)
  {
    byte[][] inverted = new byte[indexTable.length][];
    for (int i = 0; i < indexTable.length; i++)
    {
      inverted[i] = new byte[indexTable[i].length];
      for (int j = 0; j < indexTable[i].length; j++) {
        inverted[i][indexTable[i][j]] = (byte) j;
      }
    }
    return inverted;
  }

  @Override
  public final int available()
  {
    // Counts only the decrypted bytes left in the current block.
    return bufferLimit - bufferPosition;
  }

  @Override
  public final void close()
    throws IOException
  {
    super.close();
  }

  @Override
  public final boolean markSupported()
  {
    return false;
  }

  @Override
  public final synchronized void mark(int readLimit)
  {
  }

  @Override
  public final int read()
    throws IOException
  {
    fillBuffer();
    // Position at the limit after fillBuffer means the input has ended.
    if (bufferPosition >= bufferLimit) {
      return -1;
    }
    return 0xFF & outputBlock[bufferPosition++];
  }

  @Override
  public final int read(byte[] buffer)
    throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public final int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    // Returns -1 only if nothing was copied before the end; asking for 20 with 12 left returns 12,
    // and a length of 0 returns 0 without reading.
    int i = offset;
    int end = offset + length;
    while (i < end)
    {
      fillBuffer();
      if (bufferPosition >= bufferLimit)
      {
        if (i == offset) {
          return -1;
        }
        return length - (end - i);
      }
      buffer[i++] = outputBlock[bufferPosition++];
    }
    return length;
  }

  @Override
  public final synchronized void reset()
  {
  }

  @Override
  public final long skip(long count)
    throws IOException
  {
    long skipped;
    // Skips by single-byte reads, stopping at count or at end of stream.
    for (skipped = 0; skipped < count && read() != -1; skipped++) {}
    return skipped;
  }
}
