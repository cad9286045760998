/*
 * Stand-in for the device's shared storage: on a device it is mounted, while Robolectric reports it
 * removed. Robolectric uses this shadow (listed in robolectric.properties) so the app sees its
 * storage as a phone shows it.
 */
package stubs.device;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowMountedStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
