/*
 * Loads the launcher icon of one installed app, found by its package name, and returns it as a
 * Base64 string through the given Reply. The class is itself a suspending function of a
 * CoroutineScope, so a caller can launch an instance directly, and invoke only runs load. The icon
 * lookup and encoding run on the caller's dispatcher, while every report call, including those for
 * failures, is switched to the main thread.
 */
package app.apps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import messaging.MethodResult

import android.graphics.Bitmap
import android.util.Base64

import plugin.AppService

import results.Reply

import java.io.ByteArrayOutputStream

class AppIconLoader(
    private val activityRef: AppService,
    private val args: MethodResult,
    private val callback: Reply,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        try {
            val context = activityRef.activity?.applicationContext
            if (context == null) {
                withContext(Dispatchers.Main) { reportNoContext(callback) }
                return
            }

            val packageName = args.argument("packageName") as String?
                ?: run {
                    withContext(Dispatchers.Main) { reportMissingPackage(callback) }
                    // Because run is inline, this return leaves load itself, so no icon lookup
                    // happens without a package name.
                    return
                }

            val pm = context.packageManager
            // getApplicationInfo throws when the package is not installed, and the catch below
            // turns that into a reportError reply.
            val appInfo = pm.getApplicationInfo(packageName, 0)
            val drawable = pm.getApplicationIcon(appInfo)
            val bitmap = activityRef.drawableToBitmap(drawable)
            val stream = ByteArrayOutputStream()
            // WEBP at quality 80 is lossy, and the bytes stay in memory only.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 80, stream)
            val base64Icon = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)

            // Results are delivered on the main thread
            withContext(Dispatchers.Main) { reportIcon(callback, base64Icon) }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) { reportError(callback, e) }
        }
    }
}
