/*
 * Stand-in for the host's Base64 coder, handed on to java.util.Base64.
 */
package jeus.util.security.encrypt;

import java.util.Base64;

public class Base64Coder {

    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
