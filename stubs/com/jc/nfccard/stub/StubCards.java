/*
 * Stand-in (stubs/): the customer's fuel cards as the server and card stand-ins both know them, with
 * their numbers, keys and purse balances, and the 3DES and MAC arithmetic both sides compute with.
 * Replaces the card issuer's key and card records; nothing here is the real issuer's.
 */
package com.jc.nfccard.stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StubCards {
    /** The master card: its number is the customer's user name; only it holds the internal-auth key. */
    public static final String MASTER = "1000000000000001";
    public static final String SUB_A = "1000000000000002";
    public static final String SUB_B = "1000000000000003";
    /** The terminal number the app loads cards under (CardManager2.defaultCardNo). */
    public static final String TERMINAL = "123456789123";

    /** A card's keys and the state its chip keeps. */
    public static final class Card {
        public final String number;
        final byte[] authKey;
        final byte[] loadKey;
        int purse;
        int onlineSeq;
        byte[] pendingLoad; // session key, amount, terminal of an INITIALIZE FOR LOAD not yet credited

        Card(String number, String authKey, String loadKey, int purse) {
            this.number = number;
            this.authKey = authKey == null ? null : hex(authKey);
            this.loadKey = hex(loadKey);
            this.purse = purse;
        }

        public int purse() {
            return purse;
        }
    }

    private static final Map<String, Card> CARDS = new LinkedHashMap<>();

    static {
        reset();
    }

    /** Seeds the cards anew, as issued. */
    public static void reset() {
        CARDS.clear();
        for (Card card : new Card[] {
                new Card(MASTER, "0123456789ABCDEFFEDCBA9876543210", "11223344556677888877665544332211", 5000),
                new Card(SUB_A, null, "2233445566778899AABBCCDDEEFF0011", 1200),
                new Card(SUB_B, null, "3344556677889900A1B2C3D4E5F60718", 0)}) {
            CARDS.put(card.number, card);
        }
    }

    public static Card card(String number) {
        return CARDS.get(number);
    }

    /** 3DES-ECB with a 16-byte key, as the card's INTERNAL AUTHENTICATE and key derivations compute it. */
    static byte[] tripleDes(byte[] key, byte[] data) {
        return ecb("DESede", concat(key, Arrays.copyOf(key, 8)), data);
    }

    /** The load session key: 3DES of random, online sequence and 8000 under the card's load key. */
    static byte[] sessionKey(byte[] loadKey, byte[] random, byte[] seq) {
        return tripleDes(loadKey, concat(random, seq, hex("8000")));
    }

    /** MAC1, MAC2 and TAC: DES-CBC from a zero vector over the parts padded 80 00.., first 4 bytes. */
    static byte[] mac(byte[] key8, byte[]... parts) {
        byte[] data = concat(concat(parts), hex("80"));
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                block[j] ^= data[i + j];
            }
            block = ecb("DES", key8, block);
        }
        return Arrays.copyOf(block, 4);
    }

    private static byte[] ecb(String algorithm, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] int4(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
