/*
 * Stand-in for the device's package installer: an app installed on a device always carries the
 * certificate it was signed with, while Robolectric's package manager gives none. Robolectric uses
 * this shadow (listed in robolectric.properties) so the app's package answers with one signature,
 * a certificate of this machine's build, which is not the maker's release certificate.
 */
package stubs.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowInstalledPackageManager extends ShadowApplicationPackageManager {

    /** The DER bytes of "this machine's build", as a signature certificate. */
    private static final Signature BUILD_CERTIFICATE = new Signature("3009300702010102020101");

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        return signed(super.getPackageInfo(packageName, flags));
    }

    @Implementation(minSdk = 33)
    @Override
    protected PackageInfo getPackageInfo(String packageName,
            @ClassName("android.content.pm.PackageManager$PackageInfoFlags") Object flags) throws NameNotFoundException {
        return signed(super.getPackageInfo(packageName, flags));
    }

    private static PackageInfo signed(PackageInfo info) {
        if (info != null && info.signatures == null
                && info.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            info.signatures = new Signature[] {BUILD_CERTIFICATE};
        }
        return info;
    }
}
