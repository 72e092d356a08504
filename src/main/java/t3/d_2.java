/*
 * Wraps a Context to answer permission, package and caller-identity questions through its
 * PackageManager and AppOpsManager. Most methods forward one call directly. f decides whether the
 * calling process is an instant app, deferring to b_2 when the caller is this process. g checks
 * whether a uid owns a package name.
 */
package t3;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.google.android.gms.common.util.PlatformVersion;

public class d_2 {
    protected final Context a;

    public d_2(Context context) {
        this.a = context;
    }

    public int a(String permission) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED, and counts this process's own
        // permissions even when no IPC call is in progress.
        return this.a.checkCallingOrSelfPermission(permission);
    }

    public int b(String permission, String packageName) {
        return this.a.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo c(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence d(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package is not installed; flags 0 is enough to get
        // the label.
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo e(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean f() {
        // The same uid means an in-process call, so the cached b_2 answer applies.
        if (Binder.getCallingUid() == Process.myUid()) {
            return b_2.a(this.a);
        }
        if (PlatformVersion.isAtLeastO()) {
            // For other callers an answer is possible only where PlatformVersion.isAtLeastO() holds; a uid with no name
            // gives false.
            String nameForUid = this.a.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return this.a.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    public final boolean g(int uid, String packageName) {
        // checkPackage throws SecurityException when the uid does not own the package, which turns
        // into false.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.a.getSystemService("appops");
                if (appOpsManager != null) {
                    appOpsManager.checkPackage(uid, packageName);
                    return true;
                }
                // A missing service throws NullPointerException, which the SecurityException catch
                // does not handle, so it reaches the caller.
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // Older releases use a linear search over the uid's packages; a null name or a null
            // list gives false.
            String[] packagesForUid = this.a.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packagesForUid != null) {
                for (int i = 0; i < packagesForUid.length; i++) {
                    if (packageName.equals(packagesForUid[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
