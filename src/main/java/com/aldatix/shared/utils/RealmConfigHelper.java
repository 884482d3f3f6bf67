/*
 * Configures the default Realm per customer, encrypted with a key made once and reused. On the
 * first call getEncryptionKey fills 64 random bytes from SecureRandom and stores them as hex under
 * "mxx". Later calls decode that string back to the same bytes. If the stored string is lost or
 * changed, the key differs and the existing database cannot be opened with it.
 */
package com.aldatix.shared.utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.security.SecureRandom;

public class RealmConfigHelper {

    /**
     * Index i gives the digit for value i, so a nibble 0–15 maps straight to its character.
     */
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. E.g. 0xA3 has v=163;
     * 163>>>4=10 gives 'A' and 163&0x0F=3 gives '3'. A 64-byte key becomes 128 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChar = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {

            int v = bytes[i] & 0xFF;

            hexChar[i * 2] = HEX_DIGITS[v >>> 4];
            hexChar[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChar);
    }

    public static void initRealm(String customerID) {

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();

        // The file name joins app code, customer id and "v1_7.realm", so each customer gets a
        // separate database file.
        builder.name(AppUtils.getAppCode() + customerID + "v1_7.realm");
        builder.encryptionKey(getEncryptionKey());

        // Files with an older schema version go through Migration when opened.
        builder.schemaVersion(24L);

        builder.migration(new Migration());
        builder.allowQueriesOnUiThread(true);
        builder.allowWritesOnUiThread(true);
        RealmConfiguration realmConfiguration = builder.build();

        Realm.setDefaultConfiguration(realmConfiguration);
    }

    public static byte[] getEncryptionKey() {

        byte[] key = new byte[64];

        final String k = AppUtils.getStringPreference("mxx", "null");


        // The default "null" marks that no key has been stored yet.
        if(!k.equals("null")) {
            key = hexToBytes(k);

        } else {
            new SecureRandom().nextBytes(key);
            AppUtils.setPreference("mxx", bytesToHex(key));
        }

        return key;
    }

    private static byte[] hexToBytes(String s) {

        int len = s.length() / 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            // Inverse of bytesToHex: each two-character pair is parsed in base 16, e.g. "A3" gives
            // 163, which the cast stores as -93. An odd trailing character is dropped.
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }

        return bytes;
    }
}
