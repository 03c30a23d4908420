/*
 * Routes method calls from the Dart side to Android work, and handles replies to key events sent
 * out by a nested handler. The kind field picks a mode. Kind 1 hands app listing and icon loading
 * to coroutines on the IO dispatcher. Any other kind runs folder, storage-permission, FileProvider
 * and APK-install requests on the MainActivity owner and answers the reply right away. onReply
 * reads a "handled" flag from a JSON reply. It passes that flag to a KeyEventSink reached through
 * two levels of owner.
 */
package app.channel;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import by.aprelteam.store.MainActivity;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import host.KeyEventSink;
import app.apps.AppIconLoader;
import app.apps.InstalledAppsLister;
import plugin.AppService;
import messaging.MethodResult;
import results.Reply;
import channel.MethodCallHandler;
import channel.ReplyHandler;

public final class ChannelHandler implements MethodCallHandler, ReplyHandler {
    // Kind 1 serves the installed-apps channel, any other value the MainActivity channel.
    public final int kind;
    /**
     * Holds the object the handler acts on. It is cast to AppService for kind 1 and to
     * MainActivity for other kinds in onMethodCall, and to ChannelHandler in onReply, so a wrong
     * pairing of kind and owner fails with ClassCastException.
     */
    public final Object owner;

    public ChannelHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Each branch answers the reply exactly once, through success, error or notImplemented, or it
     * hands the reply to a launched coroutine.
     */
    @Override // channel.MethodCallHandler
    public void onMethodCall(MethodResult call, Reply reply) {
        boolean ok = true;
        switch (this.kind) {
            case 1:
                String method = call.method;
                if (Objects.equals(method, "scanInstalledApps")) {
                    // The coroutine takes the call and reply and answers them later, so this
                    // method returns at once without replying itself.
                    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new InstalledAppsLister((AppService) this.owner, call, reply));
                    return;
                } else if (Objects.equals(method, "getAppIcon")) {
                    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new AppIconLoader((AppService) this.owner, call, reply));
                    return;
                } else {
                    reply.notImplemented();
                    return;
                }
            default:
                String methodName = call.method;
                // A null method name would throw in hashCode below, so it is answered as not
                // implemented first.
                if (methodName == null) {
                    reply.notImplemented();
                    return;
                }
                // Switches on the string hash, then confirms with equals. A hash match with a
                // different name breaks out to the notImplemented call at the end.
                switch (methodName.hashCode()) {
                    case -1501910641:
                        if (methodName.equals("openDownloadsFolder")) {
                            boolean opened = false;
                            String errorMessage = null;
                            try {
                                // Step one opens a fixed Download subfolder in the system
                                // documents UI. The %3A in the tree URI is an encoded colon, as
                                // the path form expects.
                                Uri folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload/Sample%20Market");
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setDataAndType(folderUri, "vnd.android.document/directory");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addCategory("android.intent.category.OPENABLE");
                                // resolveActivity returning null means no app takes this intent,
                                // so step one records a message instead of starting an activity
                                // that would throw.
                                if (((MainActivity) this.owner).getPackageManager().resolveActivity(intent, 0) != null) {
                                    ((MainActivity) this.owner).startActivity(intent);
                                    System.out.println("[OpenFolder] Папка открыта через DocumentsUI");
                                    opened = true;
                                } else {
                                    System.out.println("[OpenFolder] Нет приложения для открытия DocumentsUI");
                                    errorMessage = "Нет файлового менеджера для этой папки";
                                }
                            } catch (Exception e) {
                                String message = "[OpenFolder] Способ 1 не удался: " + e.getMessage();
                                System.out.println(message);
                                errorMessage = e.getMessage();
                            }
                            // Step two opens the generic folder picker only if step one did not
                            // open the folder.
                            if (!opened) {
                                try {
                                    ((MainActivity) this.owner).startActivity(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"));
                                    System.out.println("[OpenFolder] Папка открыта через OPEN_DOCUMENT_TREE");
                                    ok = true;
                                } catch (Exception e) {
                                    String message = "[OpenFolder] Способ 2 не удался: " + e.getMessage();
                                    System.out.println(message);
                                    if (errorMessage == null) {
                                        errorMessage = e.getMessage();
                                    }
                                    // ok starts as true, so it becomes false only here, when step
                                    // two throws after step one also failed.
                                    ok = opened;
                                }
                            }
                            if (ok) {
                                reply.success(null);
                                return;
                            } else {
                                // A message from step one is kept over one from step two. The
                                // fixed manual-path hint is sent only when neither step gave a
                                // message.
                                reply.error("OPEN_FOLDER_FAILED", errorMessage == null ? "Откройте папку вручную: /storage/emulated/0/Download/Sample Market" : errorMessage, null);
                                return;
                            }
                        }
                        break;
                    case -1359654270:
                        if (methodName.equals("checkStoragePermission")) {
                            // Below Android 11 (API 30) ok stays at its initial true, so the check
                            // reports true there. From API 30 on it reflects all-files access.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ok = Environment.isExternalStorageManager();
                            }
                            reply.success(ok);
                            String message = "[CHECK] Permission: " + ok;
                            System.out.println(message);
                            return;
                        }
                        break;
                    case -593677207:
                        if (methodName.equals("getFileProviderUri")) {
                            // A missing or null filePath ends in the catch as FILE_PROVIDER_ERROR,
                            // because new File(null) throws NullPointerException.
                            String filePath = (String) call.argument("filePath");
                            try {
                                File file = new File(filePath);
                                if (!file.exists()) {
                                    reply.error("FILE_NOT_FOUND", "Файл не найден: " + filePath, null);
                                    return;
                                }
                                // The authority is the package name plus ".fileprovider". It must
                                // match a provider the app declares, or getUriForFile throws and
                                // the catch reports the error.
                                Uri fileUri = FileProvider.getUriForFile((MainActivity) this.owner, ((MainActivity) this.owner).getPackageName() + ".fileprovider", file);
                                String message = "[FileProvider] URI: " + fileUri;
                                System.out.println(message);
                                reply.success(fileUri.toString());
                                return;
                            } catch (Exception e) {
                                reply.error("FILE_PROVIDER_ERROR", e.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case -267115557:
                        if (methodName.equals("requestStoragePermission")) {
                            // After opening the settings screen, the flag on the activity records
                            // that a result is pending, and the call succeeds before the user
                            // decides.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                                intent.setData(Uri.fromParts("package", ((MainActivity) this.owner).getPackageName(), null));
                                ((MainActivity) this.owner).startActivity(intent);
                                ((MainActivity) this.owner).awaitingStoragePermission = true;
                                reply.success(null);
                                return;
                            }
                            reply.error("NOT_SUPPORTED", "Android version too old", null);
                            return;
                        }
                        break;
                    case 900412033:
                        if (methodName.equals("installApk")) {
                            String filePath = (String) call.argument("filePath");
                            try {
                                File file = new File(filePath);
                                if (!file.exists()) {
                                    reply.error("FILE_NOT_FOUND", "Файл не найден: " + filePath, null);
                                    return;
                                }
                                Uri apkUri = FileProvider.getUriForFile((MainActivity) this.owner, ((MainActivity) this.owner).getPackageName() + ".fileprovider", file);
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                // The read grant is given both on the intent and explicitly to the
                                // package installer before startActivity, so the installer can
                                // read the content URI.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                ((MainActivity) this.owner).grantUriPermission("com.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                ((MainActivity) this.owner).startActivity(intent);
                                System.out.println("[InstallAPK] Установщик запущен");
                                reply.success(null);
                                return;
                            } catch (Exception e) {
                                String message = "[InstallAPK] Error: " + e.getMessage();
                                System.out.println(message);
                                reply.error("INSTALL_FAILED", e.getMessage(), null);
                                return;
                            }
                        }
                        break;
                }
                // Reached when the hash matched no case or equals failed after a hash match.
                reply.notImplemented();
                return;
        }
    }

    @Override // channel.ReplyHandler
    public void onReply(Object reply) {
        // A null reply or a JSON error leaves handled false, so the event counts as unhandled.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                // The owner here must be a ChannelHandler whose own owner is a KeyEventSink. The
                // flag is passed on even after a parse failure.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventSink) ((ChannelHandler) this.owner).owner).onHandled(handled);
    }
}
