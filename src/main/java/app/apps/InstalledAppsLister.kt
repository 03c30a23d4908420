/*
 * Builds a list of installed packages as ordered maps and hands it to the Reply on the main
 * thread. An instance is launched as a suspending function, and invoke runs list. list reads the
 * optional excludeSystem argument and queries PackageManager once. It then turns each package into
 * a map of label, versions, package name, system flag and enabled state. Any exception, including
 * one from the query, ends in reportError instead of a list.
 */
package app.apps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import messaging.MethodResult

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

import plugin.AppService

import results.Reply

class InstalledAppsLister(
    private val activityRef: AppService,
    private val args: MethodResult,
    private val callback: Reply,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = list()

    suspend fun list() {
        try {
            val context = activityRef.activity?.applicationContext
            if (context == null) {
                withContext(Dispatchers.Main) { reportNoContext(callback) }
                return
            }

            // A missing or null excludeSystem argument counts as true, so system apps are left out
            // unless the caller passes false.
            val excludeSystem = args.argument("excludeSystem") as Boolean? ?: true
            val pm = context.packageManager
            // These flags also return disabled components and packages removed with their data
            // kept, so entries can include apps that are not enabled or fully installed.
            val packages =
                pm.getInstalledPackages(
                    PackageManager.GET_META_DATA or
                        PackageManager.MATCH_DISABLED_COMPONENTS or
                        PackageManager.MATCH_UNINSTALLED_PACKAGES,
                )
            val apps = mutableListOf<Map<String, Any?>>()

            for (packageInfo in packages) {
                val appPackageName = packageInfo.packageName
                val appInfo: ApplicationInfo? = packageInfo.applicationInfo
                // Fall back to the package name when the label is unavailable
                val appName =
                    if (appInfo != null) {
                        try {
                            appInfo.loadLabel(pm).toString()
                        } catch (_: Exception) {
                            appPackageName
                        }
                    } else {
                        appPackageName
                    }

                val version = packageInfo.versionName ?: "unknown"
                // From API 28 the long version code is read and narrowed to Int, while older
                // releases use the deprecated int field.
                val versionCode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        packageInfo.versionCode
                    }
                // Without ApplicationInfo the flags are 0, so the package counts as non-system,
                // and enabled likewise defaults to true.
                val flags = appInfo?.flags ?: 0
                // Infix and binds tighter than !=, so this tests (flags and FLAG_SYSTEM) != 0; for
                // example, flags 0x81 gives true.
                val isSystem = flags and ApplicationInfo.FLAG_SYSTEM != 0
                val enabled = appInfo?.enabled ?: true

                if (excludeSystem && isSystem) continue

                // iconPath is always null here, and linkedMapOf keeps these keys in the order
                // written.
                apps.add(
                    linkedMapOf<String, Any?>(
                        "name" to appName,
                        "version" to version,
                        "versionCode" to versionCode,
                        "packageName" to appPackageName,
                        "iconPath" to null,
                        "isSystem" to isSystem,
                        "enabled" to enabled,
                    ),
                )
            }

            withContext(Dispatchers.Main) { reportList(callback, apps) }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) { reportError(callback, e) }
        }
    }
}
