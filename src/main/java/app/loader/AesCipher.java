/*
 * Sets up AES-128 decryption. A static initializer derives the S-box, its inverse, four rotated
 * inverse-MixColumns lookup tables and the round constants. expandDecryptionKey then uses them to
 * turn a 16 byte key into round keys ordered for the equivalent inverse cipher. The tables are
 * filled once, at class load; the package-private ones can be read by other classes in the
 * package, and expandDecryptionKey only reads them. splitBytes stands apart and unpacks an int
 * into 2-bit groups.
 */
package app.loader;

public final class AesCipher {
    private static byte[] sBox = new byte[256];
    static final byte[] inverseSBox = new byte[256];
    static final int[] inverseTable0 = new int[256];
    static final int[] inverseTable1 = new int[256];
    static final int[] inverseTable2 = new int[256];
    static final int[] inverseTable3 = new int[256];
    private static int[] roundConstants = new int[10];

    // Builds the S-box, its inverse, the inverse MixColumns tables and the round constants
    static {
        // p walks through every nonzero field element by repeated multiplication by 3, while q is
        // divided by 3 at each step, so q stays the multiplicative inverse of p. On the first pass
        // p becomes 3 and q becomes 0xf6.
        byte p = 1;
        byte q = 1;
        while (true) {
            // Multiplies p by 3: it doubles p, reduces by 0x1b when the top bit was set, then adds
            // p back.
            p = (byte) (p << 1 ^ p ^ ((p & 0x80) != 0 ? 0x1b : 0));
            byte q1 = (byte) (q << 1 ^ q);
            byte q2 = (byte) (q1 ^ q1 << 2);
            byte q3 = (byte) (q2 ^ q2 << 4);
            q = (byte) (q3 ^ ((q3 & 0x80) != 0 ? 9 : 0));
            int x = q & 0xff;
            // Applies the affine step to the inverse: q XORed with its left rotations by 1 to 4
            // bits and with the constant 0x63.
            sBox[p & 0xff] = (byte) (q ^ 0x63 ^ (x << 1 | x >> 7) ^ (x << 2 | x >> 6) ^ (x << 3 | x >> 5) ^ (x << 4 | x >> 4));
            // 3 generates the whole multiplicative group, so p returns to 1 after 255 steps, once
            // every nonzero byte has its entry.
            if ((p & 0xff) == 1) {
                break;
            }
        }
        // Zero has no inverse, so its entry is set by hand.
        sBox[0] = (byte) 0x63;
        // For each byte v, fills the inverse S-box and stores at index sBox[v] the InvMixColumns
        // column of v, with coefficients 14, 9, 13 and 11 from high byte to low. Table k holds
        // that word rotated right by 8k bits.
        for (int value = 0; value < 256; value++) {
            int substituted = sBox[value] & 0xff;
            inverseSBox[substituted] = (byte) value;
            // Doubling is reduced by the field polynomial 0x11b to stay below 256. For example, v
            // = 0x80 gives 0x100, and 0x100 ^ 0x11b = 0x1b.
            int times2 = value << 1;
            if (times2 >= 256) {
                times2 ^= 0x11b;
            }
            int times4 = times2 << 1;
            if (times4 >= 256) {
                times4 ^= 0x11b;
            }
            int times8 = times4 << 1;
            if (times8 >= 256) {
                times8 ^= 0x11b;
            }
            int times9 = times8 ^ value;
            int times11 = times9 ^ times2;
            int word = (times8 ^ times4 ^ times2) << 24 | times9 << 16 | (times9 ^ times4) << 8 | times11;
            inverseTable0[substituted] = word;
            inverseTable1[substituted] = word >>> 8 | word << 24;
            inverseTable2[substituted] = word >>> 16 | word << 16;
            inverseTable3[substituted] = word >>> 24 | word << 8;
        }
        // The round constants are successive field powers of 2, placed in the top byte: 1, 2, 4 up
        // to 0x80. The next doubling gives 0x100, which reduces to 0x1b, and the one after that
        // gives 0x36.
        int rcon = 1;
        roundConstants[0] = 1 << 24;
        for (int round = 1; round < 10; round++) {
            if ((rcon <<= 1) >= 256) {
                rcon ^= 0x11b;
            }
            roundConstants[round] = rcon << 24;
        }
    }

    /**
     * Expands a 16 byte key and returns the round keys in decryption order.
     */
    static int[] expandDecryptionKey(byte[] key, int rounds) {
        if (key.length != 16) {
            throw new IllegalArgumentException();
        }
        // There is one four-word round key per round plus the initial one, so rounds = 10 gives 44
        // words. Each of the `rounds` substitution steps uses one round constant, so rounds must
        // be from 1 to 10, or an array index fails.
        int length = (rounds + 1) * 4;
        int[] roundKeys = new int[length];
        int rconIndex = 0;
        int offset = 0;
        for (int word = 0; word < 4; word++) {
            // Packs the key bytes big-endian. The top byte needs no mask because its sign bits
            // shift out.
            roundKeys[word] = key[offset] << 24 | (key[offset + 1] & 0xff) << 16 | (key[offset + 2] & 0xff) << 8 | key[offset + 3] & 0xff;
            offset += 4;
        }
        int position = 4;
        int untilSubstitution = 0;
        while (position < length) {
            int temp = roundKeys[position - 1];
            // Every fourth word (positions 4, 8 and so on) gets the rotate and substitute step.
            // Bytes are read in the order 2, 1, 0, 3, substituted, then XORed with the next round
            // constant.
            if (untilSubstitution == 0) {
                untilSubstitution = 4;
                temp = (sBox[temp >>> 16 & 0xff] << 24 | (sBox[temp >>> 8 & 0xff] & 0xff) << 16 | (sBox[temp & 0xff] & 0xff) << 8
                        | sBox[temp >>> 24] & 0xff) ^ roundConstants[rconIndex++];
            }
            roundKeys[position] = roundKeys[position - 4] ^ temp;
            position++;
            untilSubstitution--;
        }
        // Reverses the order for decryption: the last round key comes first and the original key
        // comes last, both unchanged.
        int[] decryptionKeys = new int[(rounds + 1) * 4];
        int source = rounds * 4;
        decryptionKeys[0] = roundKeys[source];
        decryptionKeys[1] = roundKeys[source + 1];
        decryptionKeys[2] = roundKeys[source + 2];
        decryptionKeys[3] = roundKeys[source + 3];
        int target = 4;
        source -= 4;
        // The middle round keys get InvMixColumns. Indexing the tables with sBox[b] cancels the
        // inverse substitution built into them, so each word is only mixed.
        for (int round = 1; round < rounds; round++) {
            int w0 = roundKeys[source];
            decryptionKeys[target] = inverseTable0[sBox[w0 >>> 24] & 0xff] ^ inverseTable1[sBox[w0 >>> 16 & 0xff] & 0xff]
                    ^ inverseTable2[sBox[w0 >>> 8 & 0xff] & 0xff] ^ inverseTable3[sBox[w0 & 0xff] & 0xff];
            int w1 = roundKeys[source + 1];
            decryptionKeys[target + 1] = inverseTable0[sBox[w1 >>> 24] & 0xff] ^ inverseTable1[sBox[w1 >>> 16 & 0xff] & 0xff]
                    ^ inverseTable2[sBox[w1 >>> 8 & 0xff] & 0xff] ^ inverseTable3[sBox[w1 & 0xff] & 0xff];
            int w2 = roundKeys[source + 2];
            decryptionKeys[target + 2] = inverseTable0[sBox[w2 >>> 24] & 0xff] ^ inverseTable1[sBox[w2 >>> 16 & 0xff] & 0xff]
                    ^ inverseTable2[sBox[w2 >>> 8 & 0xff] & 0xff] ^ inverseTable3[sBox[w2 & 0xff] & 0xff];
            int w3 = roundKeys[source + 3];
            decryptionKeys[target + 3] = inverseTable0[sBox[w3 >>> 24] & 0xff] ^ inverseTable1[sBox[w3 >>> 16 & 0xff] & 0xff]
                    ^ inverseTable2[sBox[w3 >>> 8 & 0xff] & 0xff] ^ inverseTable3[sBox[w3 & 0xff] & 0xff];
            target += 4;
            source -= 4;
        }
        // After the loop, source is 0, so these are the original key words.
        decryptionKeys[target] = roundKeys[source];
        decryptionKeys[target + 1] = roundKeys[source + 1];
        decryptionKeys[target + 2] = roundKeys[source + 2];
        decryptionKeys[target + 3] = roundKeys[source + 3];
        return decryptionKeys;
    }

    /**
     * Splits each byte of value, lowest byte first, into four 2-bit values, lowest bits first. For
     * example, value = 0xE4 gives parts[0] = {0, 1, 2, 3}.
     */
    public static byte[][] splitBytes(int value) {
        byte[][] parts = new byte[4][];
        for (int index = 0; index < 4; index++) {
            // Selects byte number index into the low 8 bits. The masks keep 2 bits each, so higher
            // bytes never leak into a part.
            int shifted = value >>> (index << 3);
            parts[index] = new byte[]{(byte) (shifted & 3), (byte) ((shifted >> 2) & 3), (byte) ((shifted >> 4) & 3), (byte) ((shifted >> 6) & 3)};
        }
        return parts;
    }
}
