/*
 * Checks whether an app with the given package name is installed on the device.
 */
package inst.photodownloader.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class Package {

    public static boolean isInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
