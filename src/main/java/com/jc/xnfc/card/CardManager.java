/*
 * Talks to an ISO-DEP card. Each operation opens one connection, selects the application named by
 * CardManager2.dfName, sends hex command APDUs, and returns the response data with the 9000 status
 * word stripped, or null if the card refuses or I/O fails. Results also pass through
 * CardManager2's static fields: load stores cardNo, internalAuthMac stores mac1, and the two load
 * steps read terminalId, serverTime and mac2.
 */
package com.jc.xnfc.card;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Parcelable;

import com.jc.nfccard.ByteUtils;
import com.jc.nfccard.data.CardManager2;

import java.io.IOException;

public final class CardManager {
    public static final IntentFilter[] FILTERS = { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
    public static final String[][] TECHLISTS = { { IsoDep.class.getName() } };

    private static final String SW_OK = "9000";

    // 读卡号(文件0x15)和余额, 卡号存入CardManager2.cardNo
    public static String load(Parcelable tag, Resources res) {
        String[] answers = exchange(tag, "00B0950000", "805C000204");
        String file = dataOf(answers, 0);
        String purse = dataOf(answers, 1);
        if (file == null || purse == null) {
            return null;
        }
        // Takes hex characters 24 to 39, which are file bytes 12 to 19 and give a 16-digit card
        // number, so the file must be at least 20 bytes long.
        CardManager2.cardNo = file.substring(24, 40);
        float balance = ByteUtils.bytesToInt(ByteUtils.hexStringToBytes(purse), 0, 4) / 100f;
        return "卡号:" + CardManager2.cardNo + "\n余额:" + ByteUtils.formatFloat(balance) + "元";
    }

    // 主卡内部认证: data为空时取CardManager2.accountNo(SHA-1), 结果存入CardManager2.mac1
    public static String internalAuthMac(Parcelable tag, Resources res, String data) {
        String padded = (data != null ? data : CardManager2.accountNo) + "80";
        // Pads to whole 8-byte blocks. For example, a 40-hex SHA-1 digest plus "80" is 42
        // characters and pads to 48, which is 24 bytes, so Lc is 18. Data that is already
        // block-aligned gains a full extra block.
        while (padded.length() % 16 != 0) {
            padded += "0";
        }
        String[] answers = exchange(tag, "00880001" + String.format("%02X", padded.length() / 2) + padded);
        if (answers == null) {
            return null;
        }
        String mac = dataOf(answers, 0);
        // If the card refuses, mac1 is stored as an empty string and returned as such; null comes
        // back only when the exchange itself fails.
        CardManager2.mac1 = mac != null ? mac : "";
        return CardManager2.mac1;
    }

    // 圈存初始化: 密钥索引01, 金额(分), 终端号CardManager2.terminalId; 返回卡的应答(不含状态字)
    public static String initializeForLoad(Parcelable tag, Resources res, int amount) {
        // Lc 0B covers 11 bytes: key index, a 4-byte amount and the terminal id, so terminalId
        // must be 12 hex digits. For example, 2000 fen is sent as 000007D0.
        return dataOf(exchange(tag, "805000020B01" + String.format("%08X", amount) + CardManager2.terminalId), 0);
    }

    // 圈存: 服务器时间与MAC2取自CardManager2; 返回TAC, 卡拒绝时为null
    public static String creditForLoad(Parcelable tag, Resources res) {
        // serverTime and mac2 together must fill the 11 bytes given by Lc, which is 22 hex digits.
        return dataOf(exchange(tag, "805200000B" + CardManager2.serverTime + CardManager2.mac2), 0);
    }

    // 选择应用后依次发送指令, 返回各应答的16进制串; 非本卡或通讯失败时为null
    private static String[] exchange(Parcelable tag, String... commands) {
        IsoDep isoDep = IsoDep.get((Tag) tag);
        if (isoDep == null) {
            return null;
        }
        try {
            isoDep.connect();
            byte[] dfName = CardManager2.dfName;
            String select = "00A40400" + String.format("%02X", dfName.length) + ByteUtils.toHexString(dfName, 0, dfName.length);
            if (!transceive(isoDep, select).endsWith(SW_OK)) {
                return null;
            }
            String[] answers = new String[commands.length];
            // Later commands are still sent after an earlier one is refused; dataOf later checks
            // each answer's status word separately.
            for (int i = 0; i < commands.length; i++) {
                answers[i] = transceive(isoDep, commands[i]);
            }
            return answers;
        } catch (IOException e) {
            ApduUtil.log("transceive error: " + e);
            return null;
        } finally {
            // This runs on every path, including the early return after a refused select; errors
            // from closing are ignored.
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
    }

    // 第i条应答的数据(不含状态字); 卡拒绝或通讯失败时为null
    private static String dataOf(String[] answers, int i) {
        if (answers == null || !answers[i].endsWith(SW_OK)) {
            return null;
        }
        return answers[i].substring(0, answers[i].length() - 4);
    }

    private static String transceive(IsoDep isoDep, String command) throws IOException {
        ApduUtil.log(">> " + command);
        byte[] answer = isoDep.transceive(ByteUtils.hexStringToBytes(command));
        String hex = ByteUtils.toHexString(answer, 0, answer.length);
        ApduUtil.log("<< " + hex);
        return hex;
    }
}
