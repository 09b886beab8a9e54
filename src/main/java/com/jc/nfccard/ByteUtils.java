/*
 * Converts between ints, byte arrays and uppercase hex text, and wraps lenient int parsing and
 * two-decimal formatting. Multi-byte values are big-endian: the first byte read becomes the most
 * significant. The Reversed variants walk the array backward, so little-endian data comes out in
 * reading order. All members are static and the only state is the fixed hex digit table. No method
 * checks bounds, so offsets and sizes must lie inside the array.
 */
package com.jc.nfccard;

/**
 * @brief: 字节转换工具
 */
public final class ByteUtils {
    //substitution charts
    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private ByteUtils() {

    }

    /**
     * 将整型转成byte[]
     * @param intValue
     * @return
     */
    public static byte[] intToBytes(int  intValue){

         // Most significant byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
         return new byte[]{(byte) ((0xff & (intValue >>> 24))),(byte)(0xff&(intValue>>>16)),
                (byte) (0xff & (intValue >>> 8)),(byte)(0xff&intValue)
        };
    }

    /**
     * 将byte[]转成整型数
     * @param bytes
     * @param offset
     * @param bytesLen
     * @return 整型值
     */
    public static int bytesToInt(byte[] bytes, int offset, int bytesLen) {
        int intValue = 0;
        int i = 0;
        final int end = offset + bytesLen;
        for (i = offset; i < end; i++) {
            // Masking with 0xff stops a negative byte from sign-extending. {0x01, 0x02} gives
            // 0x0102 = 258. Past four bytes the earliest ones are shifted out, and a zero length
            // returns 0.
            intValue = (intValue << 8) | (bytes[i] & 0xff);
        }
        return intValue;
    }

    /**
     * 从nOffset起向前读取最多nSize个字节转成整型
     */
    public static int bytesToIntReversed(byte[] bytes, int nOffset, int nSize) {
        int nResult = 0;

        // Stops after nSize bytes or at index 0, whichever comes first. With {0x01, 0x02}, nOffset
        // 1 and nSize 2, the result is 0x0201 = 513.
        for (int i = nOffset; i >= 0 && nSize > 0; i--, nSize--) {
            nResult = (nResult << 8) | (bytes[i] & 0xFF);
        }

        return nResult;
    }

    /**
     * 将所有字节按顺序拼成整型
     */
    public static int packBytes(byte... bytes) {
        int value = 0;
        for (byte by : bytes) {
            // Same accumulation as bytesToInt over the whole argument list; packBytes() with no
            // arguments returns 0.
            value = (value << 8) | (by & 0xFF);
        }
        return value;
    }

    public static String toHexString(byte[] bytes, int nOffset, int nSize) {
        char[] chars = new char[nSize * 2];

        int nIndex = 0;
        for (int i = nOffset, nLength = nOffset + nSize; i < nLength; i++) {
            byte bData = bytes[i];
            // The mask after the shift drops sign-extension bits, so byte 0xAB yields 'A' then
            // 'B'.
            chars[nIndex++] = HEX_CHARS[(bData >> 4) & 0xF];
            chars[nIndex++] = HEX_CHARS[bData & 0xF];
        }

        return new String(chars);
    }

    /**
     * 按倒序将字节转成16进制字符串
     */
    public static String toHexStringReversed(byte[] bytes, int nOffset, int nSize) {
        char[] chars = new char[nSize * 2];

        int nIndex = 0;
        // Emits the last byte first: {0x12, 0x34} becomes "3412".
        for (int i = nOffset + nSize - 1; i >= nOffset; i--) {
            byte bData = bytes[i];
            chars[nIndex++] = HEX_CHARS[(bData >> 4) & 0xF];
            chars[nIndex++] = HEX_CHARS[bData & 0xF];
        }

        return new String(chars);
    }

    /**
     * 将16进制字符串转成byte[]
     * @param str
     * @return
     */
    public static byte[] hexStringToBytes(String str){
       int  len =str.length();
        // An odd-length string gets a leading zero, so "ABC" becomes "0ABC" and decodes to {0x0A,
        // 0xBC}. An empty string gives an empty array.
        if (len%2!=0){str="0"+str;len=str.length();}
        if (len>=2)len=len/2;
        byte []dw=new byte[len];
        byte []strBytes=str.getBytes();
        for(int i=0;i<str.length()/2;i++){
            int high;
            // Digits map by subtracting '0' and any byte from a to z maps as lowercase. Every
            // other byte goes through the uppercase formula, so no character is rejected.
            if (strBytes[2*i]>=48&&strBytes[2*i]<=57) high=strBytes[2*i]-48;
            else if (strBytes[2*i]>=97&&strBytes[2*i]<=122)high=strBytes[2*i]-97+10;
            else  high=strBytes[2*i]-65+10;
            int low;
            if (strBytes[2*i+1]>=48&&strBytes[2*i+1]<=57) low=strBytes[2*i+1]-48;
            else if (strBytes[2*i+1]>=97&&strBytes[2*i+1]<=122)low=strBytes[2*i+1]-97+10;
            else  low=strBytes[2*i+1]-65+10;

            dw[i]=(byte) ((high<<4)+low);
        }

        return dw;

    }
    /**
     * 解析16进制字符
     *
     * @param hexArray 字符堆
     *
     * @param nSize 数量
     *
     * @return
     */
    static public byte[] parseHexBytes(byte[] hexArray, int nSize) {
        byte[] dataHex = new byte[2];
        // Always at least one byte long, so nSize 0 returns {0x00}.
        byte[] hex = new byte[Math.max(1, (nSize + 1) / 2)];

        for (int i = 0; i < nSize; i += 2) {
            // Unlike hexStringToBytes, an odd count pads the last byte on the right: "ABC" with
            // nSize 3 gives {0xAB, 0xC0}. Bytes below '0' count as 0.
            if (hexArray[i] >= 0x61 && hexArray[i] <= 0x66)
                dataHex[0] = (byte) ((hexArray[i] - 0x61) + 0x0A);
            else if (hexArray[i] >= 0x41 && hexArray[i] <= 0x46)//大写字母
                dataHex[0] = (byte) ((hexArray[i] - 0x41) + 0x0A);
            else if (hexArray[i] >= 0x30)// 数字
                dataHex[0] = (byte) (hexArray[i] - 0x30);
            else
                dataHex[0] = 0x00;
            // 取小位
            if (i + 1 >= nSize)
                dataHex[1] = 0x00;
            else if (hexArray[i + 1] >= 0x61 && hexArray[i + 1] <= 0x66)
                dataHex[1] = (byte) ((hexArray[i + 1] - 0x61) + 0x0A);
            else if (hexArray[i + 1] >= 0x41 && hexArray[i + 1] <= 0x46) //大写字母
                dataHex[1] = (byte) ((hexArray[i + 1] - 0x41) + 0x0A);
            else if (hexArray[i + 1] >= 0x30)// 数字
                dataHex[1] = (byte) (hexArray[i + 1] - 0x30);
            else
                dataHex[1] = 0x00;
            hex[i / 2] = (byte) ((dataHex[0] << 4) | (dataHex[1] & 0x0f));
        }
        return hex;
    }
    public static int parseInt(String str, int radix, int intDefault) {
        int result = intDefault;
        try {
            // Any failure, such as null, bad digits or a value beyond int range, leaves
            // intDefault. parseInt("1F", 16, -1) is 31 and parseInt("xyz", 16, -1) is -1.
            result = Integer.valueOf(str, radix);
        } catch (Exception ignored) {
        }

        return result;
    }
    /*
    **保留两位小数
    */
    public static String formatFloat(float value){
        // Formats with the default locale, so the decimal separator can vary; 3.14159f gives
        // "3.14".
        return String.format("%.2f", value);
    }
}
