/*
 * RSA helpers plus hex conversion. Keys are built from decimal modulus and exponent strings
 * through KeyFactory. encryptByPublicKey and decryptByPrivateKey both use a modulus fixed in the
 * code, split their input into blocks, run RSA without padding on each block and join the results
 * as hex or as text. The other methods convert between ASCII hex and bytes and cut strings or byte
 * arrays into fixed-size pieces for that block processing.
 */
package com.jc.xnfc.crypto;

import com.jc.xnfc.card.ApduUtil;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RsaUtil{
    public static final String ALGORITHM_DSA = "DSA";
    public static final String ALGORITHM_RSA = "RSA";


    /**
     * Returns a new 1024-bit key pair in a map under "public" and "private". The values are typed
     * as Key, so callers must cast them.
     */
    public static HashMap generateKeys() throws NoSuchAlgorithmException {
        HashMap<String,Key> map = new HashMap<String,Key>();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM_RSA);
        kpg.initialize(1024);
        KeyPair keyPair = kpg.generateKeyPair();
        map.put("public", keyPair.getPublic());
        map.put("private", keyPair.getPrivate());

        return map;
    }


    /**
     * Both strings are parsed as base-10 integers. Any failure, such as a non-numeric string, is
     * printed and null is returned, which the encrypt and decrypt methods check for.
     */
    public static RSAPublicKey buildPublicKey(String modulus, String publicExponent)
    {
        try{
            BigInteger m = new BigInteger(modulus);
            BigInteger e = new BigInteger(publicExponent);

            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m,e);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same contract as buildPublicKey, giving a key made only of the modulus and private exponent;
     * a failure returns null.
     */
    public static RSAPrivateKey buildPrivateKey(String modulus, String privateExponent){
        try{
            BigInteger m = new BigInteger(modulus);
            BigInteger e = new BigInteger(privateExponent);
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m,e);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // The key argument is ignored; a fixed modulus and exponent are used
    public static String encryptByPublicKey(String publicKey, String data) throws Exception {
        String m = "1252157968177047458085091707789755951718374215625217122188007454070955253882495776283538736665543180422121826774032478245470826211626893130088872595511780193591915502205115160540835948006633430414655140418195847144779626917674404608808169253076182829472796906135160137461882529977977212315476583022844604661132008430216925941957841369121947058430902821438738144856654603725486776248861975637945581985185930760178209";
        publicKey = "65537";
        RSAPublicKey key = buildPublicKey(m, publicKey);
        if (key == null) {
            throw new Exception("没有定义工钥:" );
        }

        try {
            // With NoPadding each block is encrypted as a plain number, which must be smaller than
            // the modulus. Each output block is as long as the modulus.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // key_len is the modulus size in whole bytes (bitLength / 8, rounded down). Chunks are
            // key_len - 11 characters, so a 128-byte modulus gives chunks of up to 117 characters.
            int key_len = key.getModulus().bitLength() / 8;
            ApduUtil.log("key_len:"+key_len);
            String[] datas = splitString(data, key_len - 11);
            String mi = "";

            for (String s : datas) {
                ApduUtil.log("s:"+s);
                // Each chunk's ciphertext is appended as uppercase hex, so the result is one run
                // of hex blocks with no separators.
                mi += bytesToHex(cipher.doFinal(s.getBytes()));
                ApduUtil.log("mi:"+mi);
            }
            return mi;
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(e);
        }
    }

    /**
     * The data parameter appears only in log output and in the exception message; the ciphertext
     * comes from cipherHex. The key is built from the same fixed modulus as encryptByPublicKey,
     * with a fixed exponent.
     */
    public static String decryptByPrivateKey(String data, String cipherHex) throws Exception {
        String m = "1252157968177047458085091707789755951718374215625217122188007454070955253882495776283538736665543180422121826774032478245470826211626893130088872595511780193591915502205115160540835948006633430414655140418195847144779626917674404608808169253076182829472796906135160137461882529977977212315476583022844604661132008430216925941957841369121947058430902821438738144856654603725486776248861975637945581985185930760178209";
        String e = "11";
        ApduUtil.log("decryptByPrivateKey:"+data);
        RSAPrivateKey key = buildPrivateKey(m,e);
        if (key == null) {
            throw new Exception("没有定义工钥:" + data);
        }

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, key);

            int key_len = key.getModulus().bitLength() / 8;
            byte []hexChars =  cipherHex.getBytes();
            // Two hex characters make one byte. An odd count leaves the last character in the high
            // half of a final byte.
            byte []cipherBytes = asciiHexToBytes(hexChars,hexChars.length);
            System.err.println(cipherBytes.length);
            String ming = "";

            // splitBytes zero-fills a short final block up to key_len, so every block handed to
            // doFinal has the length of the modulus.
            byte[][] blocks = splitBytes(cipherBytes, key_len);
            for (byte[] chunk:blocks) {
                byte[] block = cipher.doFinal(chunk);
                int start = 0;
                // RSA output fills a whole block. Leading zero bytes are skipped so that only the
                // message bytes are decoded into the string, using the platform charset.
                while (start < block.length && block[start] == 0) {
                    start++;
                }
                ming += new String(block, start, block.length - start);
                ApduUtil.log("ming:"+ming);
                ApduUtil.log("ming2:"+bytesToHex(ming.getBytes()));
            }

            return ming;
        } catch (NoSuchAlgorithmException ex) {
            throw new Exception(ex);
        }
    }
    /**
     * Reads ascii_len hex characters from sce_bcd, high nibble first. With an odd length the final
     * byte gets 0 as its low nibble, so "ABC" gives 0xAB, 0xC0.
     */
    public static byte[] asciiHexToBytes( byte[] sce_bcd, int ascii_len ) {

        byte[] dest;
        int i = 0;
        int j = 0;

        dest = new byte[(ascii_len+1)/2];

        for( i = 0; i < (ascii_len+1)/2; i++ ) {
            dest[i]   = hexCharToNibble( sce_bcd[j++] );
            // j >= ascii_len holds only on the last pass of an odd-length input, when no character
            // remains for the low nibble.
            dest[i]   = (byte) ((j >= ascii_len ? 0 : hexCharToNibble( sce_bcd[j++] )) + (dest[i] << 4));

        }
        return dest;
    }
    /**
     * Maps 0-9, A-F and a-f to 0..15. Any other character is not rejected and gives its code minus
     * 0x30, so 'G' gives 23.
     */
    public static  byte hexCharToNibble( byte asc_char ) {
        byte ret;

        if( asc_char >= 0x30 && asc_char <= 0x39 ) {
            ret = (byte)(asc_char - 0x30 );
        }
        else if( asc_char >= 0x41 && asc_char <= 0x46 ){
            ret = (byte)(asc_char - 0x41 + 10);
        }
        else if( asc_char >= 0x61 && asc_char <= 0x66 ) {
            ret = (byte)(asc_char - 0x61 + 0x0a );
        }
        else {
            ret = (byte)((asc_char - 0x30));
        }
        return ret;
    }


    /**
     * Writes two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] b) {
        char[] buf = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            char C = (char) ((b[i] & 0xf0) >> 4 & 0x0f);
            buf[i * 2] = (char) (C > 9 ? C + 'A' - 10 : C + '0');
            C =  (char) (b[i] & 0x0f);
            buf[i * 2 + 1] = (char) (C> 9 ? C + 'A' - 10 : C + '0');
        }
        return new String(buf);
    }

    /**
     * Cuts str into pieces of len characters, with the last piece holding the remainder. A
     * 10-character string with len 4 gives pieces of 4, 4 and 2 characters. An empty string gives
     * an empty array, and len must be positive.
     */
    public static String[] splitString(String str, int len) {
        int x = str.length() / len;
        int y = str.length() % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        String[] strings = new String[x + z];
        String str_= "";
        for (int i = 0; i < x + z; i++) {
            if (i == x + z - 1 && y != 0) {
                str_ = str.substring(i * len, i * len + y);
            } else {
                str_ = str.substring(i * len, i * len + len);
            }
            strings[i] = str_;
        }
        return strings;
    }

    /**
     * Unlike splitString, every chunk is len bytes long. A 10-byte array with len 4 gives three
     * chunks, the last holding 2 bytes followed by 2 zero bytes.
     */
    public static byte[][] splitBytes(byte[] bytes, int len) {
        int x = bytes.length / len;
        int y = bytes.length % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        byte[][] chunks = new byte[x + z][];
        byte[] chunk = null;
        for (int i = 0; i < x + z; i++) {
            chunk = new byte[len];
            if (i == x + z - 1 && y != 0) {
                System.arraycopy(bytes, i * len, chunk, 0, y);
            } else {
                System.arraycopy(bytes, i * len, chunk, 0, len);
            }
            chunks[i] = chunk;
        }
        return chunks;
    }

    /**
     * Decodes each pair of hex characters into one byte, high nibble first, so the input is
     * expected to have an even length. hexCharValue throws IllegalArgumentException for any
     * character that is not a hex digit.
     */
    private static byte[] toBytes(String binaryString) {
        if(binaryString == null){
            throw new IllegalArgumentException("binary string is null");
        }

        char[] chars = binaryString.toCharArray();
        byte[] bytes = new byte[chars.length / 2];

        for(int i=0,j=0; j<chars.length; i++,j=j+2){
            bytes[i] = (byte)((hexCharValue(chars[j])<<4)|hexCharValue(chars[j+1]));
        }

        return bytes;
    }

    private  static  int hexCharValue(char c){

        if(c>='0' && c<='9')
            return c-'0';

        if(c>='a' && c<='f')
            return c-'a'+10;

        if(c>='A' && c<='F')
            return c-'A'+10;

        throw new IllegalArgumentException("parameter \""+c+"\"is not hex number!");
    }

}
