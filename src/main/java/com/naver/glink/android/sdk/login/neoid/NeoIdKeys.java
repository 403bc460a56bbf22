/*
 * Holds a random key and IV created once when the class loads, each 16 bytes written as 32
 * lowercase hex characters, and turns such hex back into bytes.
 */
package com.naver.glink.android.sdk.login.neoid;

import java.security.SecureRandom;

/**
 * Key and IV of the in-app browser session, as hex strings made anew for each process.
 */
class NeoIdKeys {
    static final String KEY = randomHex(16);
    static final String IV = randomHex(16);

    /**
     * Reads two characters per byte, so an odd trailing character is dropped. A non-hex pair
     * throws NumberFormatException.
     */
    static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns the signed byte into 0 to 255, so -1 becomes "ff" rather than a
            // negative number.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
