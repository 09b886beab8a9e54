/*
 * Two-key triple DES built on Des, plus a MAC that chains it. The 16-byte key is split into keya
 * (bytes 0-7) and keyb (bytes 8-15), and each block passes through keya, keyb and keya in turn.
 * computeMac feeds each 8-byte data block through doubleLengthMac, whose 16-byte result becomes
 * the key for the next block.
 */
package com.jc.xnfc.crypto;

public class TripleDes {
    public static byte[] tripleDesEncrypt(byte[] key, byte[] src) {
        byte[] keya, keyb;
        keya = new byte[8];
        keyb = new byte[8];

        System.arraycopy(key, 0, keya, 0, 8);
        System.arraycopy(key, 8, keyb, 0, 8);

        byte[] inter1 = Des.desEncrypt(keya, src);
        byte[] inter2 = Des.desDecrypt(keyb, inter1);
        return Des.desEncrypt(keya, inter2);
    }

    public static byte[] tripleDesDecrypt(byte[] key, byte[] src) {
        byte[] keya, keyb;
        keya = new byte[8];
        keyb = new byte[8];

        System.arraycopy(key, 0, keya, 0, 8);
        System.arraycopy(key, 8, keyb, 0, 8);

        // Undoes tripleDesEncrypt step by step in reverse order: decrypt with keya, encrypt with
        // keyb, then decrypt with keya.
        byte[] inter1 = Des.desDecrypt(keya, src);
        byte[] inter2 = Des.desEncrypt(keyb, inter1);
        return Des.desDecrypt(keya, inter2);
    }

    // Derives a 16-byte key from the 8-byte block and its bitwise complement
    public static byte[] doubleLengthMac(byte[] key, byte[] src) {
        byte[] dest = new byte[16];

        byte[] beforeXor = new byte[8];

        for (int i = 0; i < 8; i++) {
            // XOR with 0xFFFFFFFF flips every bit, so 0x3C becomes 0xC3.
            beforeXor[i] = (byte) (0xFFFFFFFF ^ src[i]);
        }

        byte[] aa = tripleDesDecrypt(key, src);
        byte[] bb = tripleDesDecrypt(key, beforeXor);

        System.arraycopy(aa, 0, dest, 0, 8);
        System.arraycopy(bb, 0, dest, 8, 8);

        return dest;
    }

    public static byte[] computeMac(byte[] key, byte[] data) {
        int len = data.length;
        int paddedLen;
        // The length is rounded up to a multiple of 8. Ten bytes give 16, which is two blocks, the
        // second holding 2 data bytes and 6 zeros. Empty data runs no block and returns the key
        // argument itself.
        if (len % 8 == 0) {
            paddedLen = len;
        } else {
            paddedLen = len + (8 - len % 8);
        }
        for (int i = 0; i < paddedLen / 8; i++) {
            byte[] b = new byte[8];
            System.arraycopy(data, i * 8, b, 0, Math.min(8, len - i * 8));
            key = TripleDes.doubleLengthMac(key, b);
        }

        return key;
    }

}
