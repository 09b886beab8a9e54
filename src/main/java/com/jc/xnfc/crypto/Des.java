/*
 * Single-DES in ECB mode with no padding, so src must be a whole number of 8-byte blocks. A new
 * Cipher is built for each call, and any JCE failure is rethrown as an IllegalArgumentException
 * wrapping the cause.
 */
package com.jc.xnfc.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Des {
    public static byte[] desEncrypt(byte[] key, byte[] src) {
        return des(Cipher.ENCRYPT_MODE, key, src);
    }

    public static byte[] desDecrypt(byte[] key, byte[] src) {
        return des(Cipher.DECRYPT_MODE, key, src);
    }

    private static byte[] des(int mode, byte[] key, byte[] src) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(src);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
