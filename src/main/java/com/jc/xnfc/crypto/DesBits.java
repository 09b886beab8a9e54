/*
 * Helpers that move bits between byte arrays and 32-bit ints: little-endian int reads and writes,
 * packing up to eight bytes into two words and unpacking them again, and XOR-swap steps that
 * exchange masked bit groups within one word or between two words. Word arguments are one-element
 * int arrays, so the methods can write results back to the caller.
 */
package com.jc.xnfc.crypto;

class DesBits {
    /**
     * Assembles four bytes starting at offset, least significant first: bytes 01 02 03 04 give
     * 0x04030201.
     */
    public static int readIntLe(byte[] buf, int offset) {
        return (buf[offset] & 0xFF)
                | ((buf[offset + 1] & 0xFF) << 8)
                | ((buf[offset + 2] & 0xFF) << 16)
                | ((buf[offset + 3] & 0xFF) << 24);
    }

    // Packs up to 8 bytes (big-endian within each word) into rs[0] and rs[1]
    public static int packBytes(byte[] buf, int ofs, int nb, int[] rs) {
        int ret = nb;
        rs[0] = rs[1] = 0;
        // The cases fall through on purpose. For nb = 3, byte 2 goes to bits 16-23, byte 1 to bits
        // 8-15 and byte 0 to bits 0-7 of rs[0]; bytes 4 to 7 fill rs[1] the same way. An nb
        // outside 1..8 leaves both words zero and is still returned.
        switch (nb) {
            case 8:
                rs[1] |= (buf[ofs + --nb] & 0xFF) << 24;
            case 7:
                rs[1] |= (buf[ofs + --nb] & 0xFF) << 16;
            case 6:
                rs[1] |= (buf[ofs + --nb] & 0xFF) << 8;
            case 5:
                rs[1] |= (buf[ofs + --nb] & 0xFF);
            case 4:
                rs[0] |= (buf[ofs + --nb] & 0xFF) << 24;
            case 3:
                rs[0] |= (buf[ofs + --nb] & 0xFF) << 16;
            case 2:
                rs[0] |= (buf[ofs + --nb] & 0xFF) << 8;
            case 1:
                rs[0] |= buf[ofs + --nb] & 0xFF;
                break;
            default:
                break;
        }

        return ret;
    }

    public static void permuteWord(int[] rs, int ofs, int shift, int mask) {
        int x, y;

        x = rs[0];
        // y marks, under mask, the bits where x differs from x shifted left by 16 - shift; XORing
        // y and its right-shifted copy back into x swaps each such pair of bits.
        y = ((x << (16 - shift)) ^ x) & mask;
        x ^= y ^ (y >>> (16 - shift));
        rs[0] = x;
    }

    public static int writeIntsToBytes(
            byte[] buf, int ofs, int nb, int x0, int x1) {
        int ret;
        ret = nb;
        // Reverses packBytes: falling through from case nb, it writes bytes nb-1 down to 0, taking
        // the upper four from x1 and the lower four from x0, lowest byte first.
        switch (nb) {
            case 8:
                buf[ofs + --nb] = (byte) ((x1 >>> 24) & 0xFF);
            case 7:
                buf[ofs + --nb] = (byte) ((x1 >>> 16) & 0xFF);
            case 6:
                buf[ofs + --nb] = (byte) ((x1 >>> 8) & 0xFF);
            case 5:
                buf[ofs + --nb] = (byte) (x1 & 0xFF);
            case 4:
                buf[ofs + --nb] = (byte) ((x0 >>> 24) & 0xFF);
            case 3:
                buf[ofs + --nb] = (byte) ((x0 >>> 16) & 0xFF);
            case 2:
                buf[ofs + --nb] = (byte) ((x0 >>> 8) & 0xFF);
            case 1:
                buf[ofs + --nb] = (byte) (x0 & 0xFF);
                break;
            default:
                break;
        }

        return ret;
    }

    public static void swapBits(int[] ls, int[] rs, int ofs, int shift, int mask) {
        int x, y, z;

        x = ls[0];
        y = rs[0];
        // z marks, under mask, the bits where ls shifted right by shift differs from rs; flipping
        // them in rs and the matching shifted bits in ls swaps the two bit groups between the
        // words.
        z = ((x >>> shift) ^ y) & mask;
        y ^= z;
        x ^= z << shift;
        ls[0] = x;
        rs[0] = y;
    }

    public static void writeIntLe(byte[] buf, int pos, int v) {
        // Little-endian counterpart of readIntLe, filling buf[pos] to buf[pos + 3].
        buf[pos++] = (byte) (v & 0xFF);
        buf[pos++] = (byte) ((v >>> 8) & 0xFF);
        buf[pos++] = (byte) ((v >>> 16) & 0xFF);
        buf[pos++] = (byte) ((v >>> 24) & 0xFF);
    }
}
