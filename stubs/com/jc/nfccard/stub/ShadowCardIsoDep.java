/*
 * Stand-in (stubs/) for the NFC fuel card: a Robolectric shadow of android.nfc.tech.IsoDep, registered in
 * robolectric.properties, that answers the card's APDUs for the cards of StubCards, computing each answer.
 * tap() makes the Intent that a card laid on the phone delivers.
 */
package com.jc.nfccard.stub;

import static com.jc.nfccard.stub.StubCards.concat;
import static com.jc.nfccard.stub.StubCards.hex;
import static com.jc.nfccard.stub.StubCards.int4;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.jc.nfccard.data.CardManager2;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private Tag tag;
    private boolean selected;

    /** The Intent of a card with this number laid on the phone. */
    public static Intent tap(String cardNo) {
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, hex(cardNo)),
                ClassParameter.from(int[].class, new int[] {TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, 0L));
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    /**
     * Unlike the real IsoDep, which throws IllegalStateException unless connect() was called first
     * and then sends the APDU to the card, this stub makes no connect check and computes every
     * answer from the StubCards record whose number matches the tag id.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        StubCards.Card card = StubCards.card(hex(tag.getId()));
        String header = hex(Arrays.copyOf(apdu, 4));
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (header.equals("00A40400")) {
            selected = card != null && Arrays.equals(data, CardManager2.dfName);
            return hex(selected ? "9000" : "6A82");
        }
        if (!selected) {
            return hex("6985");
        }
        switch (header) {
            case "00B09500": // file 0x15: issuer, type, version; serial number (ends in the card number); dates
                return hex("4A430000000000000101" + "0000" + card.number + "20260101203612310000" + "9000");
            case "805C0002":
                return concat(int4(card.purse), hex("9000"));
            case "00880001":
                return card.authKey == null ? hex("6A88") : concat(StubCards.tripleDes(card.authKey, data), hex("9000"));
            case "80500002":
                return initializeForLoad(card, data);
            case "80520000":
                return creditForLoad(card, data);
            default:
                return hex("6D00");
        }
    }

    // data: key index, amount (4), terminal (6); answer: balance, online seq, key version, algorithm, random, MAC1
    private static byte[] initializeForLoad(StubCards.Card card, byte[] data) {
        byte[] amount = Arrays.copyOfRange(data, 1, 5);
        byte[] terminal = Arrays.copyOfRange(data, 5, 11);
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        byte[] seq = Arrays.copyOfRange(int4(card.onlineSeq), 2, 4);
        byte[] sessionKey = StubCards.sessionKey(card.loadKey, random, seq);
        byte[] balance = int4(card.purse);
        card.pendingLoad = concat(sessionKey, amount, terminal);
        byte[] mac1 = StubCards.mac(sessionKey, balance, amount, hex("02"), terminal);
        return concat(balance, seq, hex("0100"), random, mac1, hex("9000"));
    }

    // data: date (4), time (3), MAC2 (4); answer: TAC
    private static byte[] creditForLoad(StubCards.Card card, byte[] data) {
        if (card.pendingLoad == null) {
            return hex("6985");
        }
        byte[] sessionKey = Arrays.copyOf(card.pendingLoad, 8);
        byte[] amount = Arrays.copyOfRange(card.pendingLoad, 8, 12);
        byte[] terminal = Arrays.copyOfRange(card.pendingLoad, 12, 18);
        byte[] dateTime = Arrays.copyOf(data, 7);
        byte[] mac2 = StubCards.mac(sessionKey, amount, hex("02"), terminal, dateTime);
        if (!Arrays.equals(mac2, Arrays.copyOfRange(data, 7, 11))) {
            return hex("9302");
        }
        card.pendingLoad = null;
        card.purse += ByteBuffer.wrap(amount).getInt();
        card.onlineSeq++;
        byte[] tacKey = new byte[8];
        for (int i = 0; i < 8; i++) {
            tacKey[i] = (byte) (card.loadKey[i] ^ card.loadKey[i + 8]);
        }
        return concat(StubCards.mac(tacKey, int4(card.purse), amount, hex("02"), terminal, dateTime), hex("9000"));
    }
}
