/*
 * Stand-in for the host's hex dump utility: sixteen bytes a line, each line ending in a newline.
 */
package jeus.util;

public class HexaDump {

    public static String dump(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02x", bytes[offset + i] & 0xff));
            sb.append((i % 16 == 15 || i == length - 1) ? '\n' : ' ');
        }
        return sb.toString();
    }
}
