/*
 * Reads an NFC card's ID through foreground dispatch. init stores the default adapter and a
 * pending intent that reopens the same activity. enableForegroundDispatch then sends tags to that
 * activity while it is in front, and closeNfc turns dispatch off and clears both fields. readNFCId
 * turns the ID bytes from the delivered intent into hex text.
 */
package com.torlalia.commonlibrary.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

/**
 * NFC读卡：前台分发，读卡片ID
 */
public class NfcUtils {
    /**
     * Null before init and on devices without NFC; shared by every activity that uses this class.
     */
    private static NfcAdapter nfcAdapter;
    private static PendingIntent pendingIntent;

    public static void init(Activity activity) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // SINGLE_TOP lets a running top instance receive the tag intent instead of a new copy
        // being started.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * 未 init 时不做处理
     */
    public static void enableForegroundDispatch(Activity activity) {
        if (nfcAdapter != null && pendingIntent != null) {
            // Null filters and tech lists make this activity receive every discovered tag.
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    public static void closeNfc(Activity activity) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
        nfcAdapter = null;
        pendingIntent = null;
    }

    /**
     * 从卡片意图中读出ID（十六进制大写）
     */
    public static String readNFCId(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Falls back to the raw ID extra when the intent carries no Tag.
        byte[] id = tag != null ? tag.getId() : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        StringBuilder builder = new StringBuilder();
        for (byte b : id) {
            // Masking stops negative bytes from sign-extending, so each byte gives exactly two
            // characters, e.g. {0x04, 0xAB} becomes "04AB".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
