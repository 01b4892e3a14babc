/*
 * Converts strings to and from standard Base64 text for XML binding, working on their UTF-8 bytes.
 * marshal turns each group of 3 bytes into 4 characters from CODES and pads a short last group
 * with '='. unmarshal reverses this four characters at a time.
 */
package de.welvenor.processor.common.adapter;

import java.nio.charset.Charset;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class Base64Adapter extends XmlAdapter<String, String> {

    /**
     * The 64 Base64 symbols followed by '=', so each symbol's index is its 6-bit value and padding
     * sits at index 64.
     */
    private static final String CODES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private static final Charset   UTF_8 = Charset.forName("UTF-8");

    @Override
    public String marshal(final String plainData) {
        if (plainData == null) {
            return "";
        }

        // Trims before encoding, so surrounding whitespace is lost.
        final String trimmedData = plainData.trim();
        final byte[] bytes = trimmedData.getBytes(Base64Adapter.UTF_8);
        final StringBuilder builder = new StringBuilder(bytes.length * 4 / 3);

        // Example: 5 bytes give one full group (4 characters) and a 2-byte group (3 characters
        // plus one '='), 8 characters in all.
        for (int i = 0; i < bytes.length; i += 3) {
            int value = (bytes[i] & 0xFC) >> 2;
            builder.append(Base64Adapter.CODES.charAt(value));
            value = (bytes[i] & 0x3) << 4;
            if (i + 1 < bytes.length) {
                value |= (bytes[i + 1] & 0xF0) >> 4;
                builder.append(Base64Adapter.CODES.charAt(value));
                value = (bytes[i + 1] & 0xF) << 2;
                if (i + 2 < bytes.length) {
                    value |= (bytes[i + 2] & 0xC0) >> 6;
                    builder.append(Base64Adapter.CODES.charAt(value));
                    value = bytes[i + 2] & 0x3F;
                    builder.append(Base64Adapter.CODES.charAt(value));
                } else {
                    builder.append(Base64Adapter.CODES.charAt(value));
                    builder.append('=');
                }
            } else {
                builder.append(Base64Adapter.CODES.charAt(value));
                builder.append("==");
            }
        }

        return builder.toString();
    }

    @Override
    public String unmarshal(final String encodedData) {
        if (encodedData == null) {
            return null;
        }

        final String trimmedData = encodedData.trim();
        // Null, empty or blank input all decode to null.
        if ("".equals(trimmedData)) {
            return null;
        }

        final int length = trimmedData.length();
        if (length % 4 != 0) {
            throw new IllegalArgumentException("Invalid base64 input");
        }

        int paddingStart = trimmedData.indexOf('=');
        // Size is 3 bytes per 4 characters, minus one per padding character. For example, 8
        // characters ending in one '=' give 6 - 1 = 5 bytes.
        final byte[] decoded = new byte[(length * 3 / 4) - (paddingStart > 0 ? (length - paddingStart) : 0)];
        int decodedIndex = 0;
        final char[] characters = trimmedData.toCharArray();
        final int[] tmp = new int[4];
        for (int i = 0; i < length; i+=4) {
            tmp[0] = Base64Adapter.CODES.indexOf(characters[i + 0]);
            tmp[1] = Base64Adapter.CODES.indexOf(characters[i + 1]);
            tmp[2] = Base64Adapter.CODES.indexOf(characters[i + 2]);
            tmp[3] = Base64Adapter.CODES.indexOf(characters[i + 3]);
            // The cast to byte drops the high bits, so each shifted pair keeps only the bits that
            // belong to this byte.
            decoded[decodedIndex++] = (byte) ((tmp[0] << 2) | (tmp[1] >> 4));
            // index 64 is the padding character '='
            if (tmp[2] < 64) {
                decoded[decodedIndex++] = (byte) ((tmp[1] << 4) | (tmp[2] >> 2));
                if (tmp[3] < 64) {
                    decoded[decodedIndex++] = (byte) ((tmp[2] << 6) | tmp[3]);
                }
            }
        }

        return new String(decoded, Base64Adapter.UTF_8);
    }

}
