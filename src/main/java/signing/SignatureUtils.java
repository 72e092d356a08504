package signing;

import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns an app's signing certificates into short text: the SHA-1 of each certificate in hex.
 */
public class SignatureUtils {

    public static List<String> getSignatureList(Signature[] signatures) {
        ArrayList<String> list = new ArrayList<>();
        if (signatures == null) {
            return list;
        }
        for (Signature signature : signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] digest = md.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                list.add(hex.toString());
            } catch (Exception e) {
                list.add(signature.toCharsString());
            }
        }
        return list;
    }

    /** Joined with ";" (never ",", which separates the fields of an AppEntry line). */
    public static String joinSignatures(List<String> signatures) {
        StringBuilder joined = new StringBuilder();
        for (String signature : signatures) {
            if (joined.length() > 0) {
                joined.append(";");
            }
            joined.append(signature);
        }
        return joined.toString();
    }
}
