/*
 * Stand-in for the device package manager's signature check: Robolectric parses an update APK with
 * flags 0 but cannot read its signers. This shadow parses with flags 0 and fills signingInfo from
 * the APK's v1 (JAR) signature, which java.util.jar verifies. signWith gives the installed app the
 * signer the device would report. Registered with shadows= in robolectric.properties.
 */
package hr.syvevio.cuvar.stubs;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
        if (info == null) return null;
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream stream = jar.getInputStream(manifest)) {
                stream.readAllBytes();
            }
            Certificate[] certificates = manifest.getCertificates();
            if (certificates != null && certificates.length > 0) {
                info.signingInfo = signingInfo(certificates[0]);
            }
        } catch (Exception unsigned) {
            // An APK without a readable v1 signature has no signers.
        }
        return info;
    }

    /** Sets the installed app's signer to the certificate of the stubs' signing key. */
    public static void signWith(Context context, String keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(keyStore)) {
            store.load(stream, password.toCharArray());
        }
        Certificate certificate = store.getCertificate(store.aliases().nextElement());
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo(certificate);
    }

    private static SigningInfo signingInfo(Certificate certificate) throws Exception {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
                new Signature[] {new Signature(certificate.getEncoded())});
        return info;
    }
}
