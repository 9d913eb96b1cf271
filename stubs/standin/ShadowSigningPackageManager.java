// Stand-in for PackageManager.hasSigningCertificate (SHA-256), which Robolectric lacks: it answers
// from the installed package's signers.
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
  /**
   * Ignores type and always compares SHA-256 digests, unlike Android, which takes raw X.509 bytes
   * for CERT_INPUT_RAW_X509.
   */
  @Implementation
  protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
    try {
      for (Signature signer : getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
          .signingInfo.getApkContentsSigners()) {
        if (Arrays.equals(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()), certificate)) return true;
      }
      return false;
    } catch (Exception ex) {
      return false;
    }
  }
}
