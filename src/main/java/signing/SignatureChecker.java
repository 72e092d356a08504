package signing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.cyvifen.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Checks the signing certificates of installed packages.
 */
public class SignatureChecker {

    /**
     * True when the package has at least one signature and every one of them is a well-formed
     * X.509 certificate that is valid now.
     */
    public static boolean isValid(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return false;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : packageInfo.signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                cert.checkValidity();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The first signing certificate of an installed package, or null when it has none. */
    public static Signature getSignature(String packageName) {
        try {
            PackageInfo info = Utils.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return info.signatures[0];
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
