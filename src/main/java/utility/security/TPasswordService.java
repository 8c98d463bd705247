package utility.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TPasswordService {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom Random = new SecureRandom();

    //n random letters and digits
    public static String generateSalt(int n) {
        StringBuilder strSalt = new StringBuilder();
        // n of zero or less gives "".
        for (int i = 0; i < n; i++) strSalt.append(CHARS.charAt(Random.nextInt(CHARS.length())));
        return strSalt.toString();
    }

    //deterministic hex: AES/CBC under the first 16 bytes of SHA-256(key), with an IV derived from key and text
    //and written first, so any prefix of the result (callers keep 32 chars) depends on the whole text
    public static String encrypt(String strText, String strKey, int intMethod) {
        try {
            // any key length maps to a 16-byte AES key; a null key throws, rethrown as
            // IllegalStateException.
            byte[] arKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(strKey.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] arText = (strText == null ? "" : strText).getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(arKey);
            // the IV depends only on key and text, so equal inputs give equal output.
            byte[] arIV = Arrays.copyOf(md.digest(arText), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(arKey, "AES"), new IvParameterSpec(arIV));
            // PKCS5 pads to whole 16-byte blocks: empty or 5-byte text gives 64 hex chars with the
            // IV, 16 bytes gives 96.
            byte[] arCipher = cipher.doFinal(arText);
            StringBuilder strHex = new StringBuilder();
            for (byte b : arIV) strHex.append(String.format("%02x", b));
            for (byte b : arCipher) strHex.append(String.format("%02x", b));
            return strHex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
