package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Package and permission tests shared by the location checks. */
object PackageChecks {
    /** True for a system app or an updated system app (as SuspiciousAppScanner.isSystemApp). */
    @JvmStatic
    fun isSystemApp(info: ApplicationInfo): Boolean =
        (info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0

    @JvmStatic
    fun hasRequestedPermission(pkg: PackageInfo, permission: String): Boolean =
        pkg.requestedPermissions?.contains(permission) == true

    @JvmStatic
    fun hasGrantedPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
