/*
 * Checks the main channel's storage and file calls through EngineConsole.answer. It covers the
 * all-files-access check and request, content URIs for files on external storage, the APK
 * installer intent, opening the downloads folder, and each failure's error code. Every test starts
 * from a freshly launched activity without all-files access.
 */
package app.channel;

import static example.EngineConsole.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import by.aprelteam.store.MainActivity;
import example.EngineConsole;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainChannelTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = EngineConsole.launch();
    }

    private String call(String method, File file) throws Exception {
        // The argument is a JSON object holding only filePath.
        return answer(activity, "main " + method + " " + new JSONObject().put("filePath", file.getPath()));
    }

    private File placed(File folder, String name) throws Exception {
        // Writes a one-byte file just so the file exists; its contents don't matter.
        return Files.write(folder.toPath().resolve(name), new byte[] {1}).toFile();
    }

    @Test
    public void storagePermissionFollowsAllFilesAccess() throws Exception {
        // launch sets the mode to MODE_DEFAULT, so the check answers false until MODE_ALLOWED is
        // set for this uid and package.
        assertEquals("success false", answer(activity, "main checkStoragePermission {}"));
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals("success true", answer(activity, "main checkStoragePermission {}"));
    }

    @Test
    public void requestStoragePermissionOpensTheSettingsForThisPackage() throws Exception {
        // The call answers success with null at once, opens the settings screen and marks the
        // activity as waiting.
        assertEquals("success null", answer(activity, "main requestStoragePermission {}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        // The data URI is package: followed by this app's package name, so the settings screen
        // opens for this app only.
        assertEquals("package:by.aprelteam.store", settings.getDataString());
        assertTrue(activity.awaitingStoragePermission);
    }

    @Test
    public void fileProviderGivesEachPlacedFileItsContentUri() throws Exception {
        // Both files lie directly under the external-storage root. The second shows a space in the
        // name encoded as %20 in the URI path.
        assertEquals("success content://by.aprelteam.store.fileprovider/external/a.apk",
                call("getFileProviderUri", placed(Environment.getExternalStorageDirectory(), "a.apk")));
        assertEquals("success content://by.aprelteam.store.fileprovider/external/b%20c.apk",
                call("getFileProviderUri", placed(Environment.getExternalStorageDirectory(), "b c.apk")));
    }

    @Test
    public void installApkStartsTheInstaller() throws Exception {
        // The installer gets a VIEW of the same content URI with the APK MIME type.
        assertEquals("success null", call("installApk", placed(Environment.getExternalStorageDirectory(), "a.apk")));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://by.aprelteam.store.fileprovider/external/a.apk", install.getDataString());
    }

    @Test
    public void missingFilesAndFilesOutsideTheProviderRoots() throws Exception {
        // missing is never written; outside lies in internal storage, which no configured root
        // covers.
        File missing = new File(Environment.getExternalStorageDirectory(), "none.apk");
        File outside = placed(activity.getFilesDir(), "c.apk");
        // A missing file gives FILE_NOT_FOUND for both calls, before any provider lookup can fail.
        assertTrue(call("getFileProviderUri", missing).startsWith("error FILE_NOT_FOUND"));
        assertTrue(call("installApk", missing).startsWith("error FILE_NOT_FOUND"));
        // A file outside the roots gives a different code per call: FILE_PROVIDER_ERROR for the
        // URI and INSTALL_FAILED for the install.
        assertTrue(call("getFileProviderUri", outside).startsWith("error FILE_PROVIDER_ERROR"));
        assertTrue(call("installApk", outside).startsWith("error INSTALL_FAILED"));
        // With no filePath at all, the URI call answers FILE_PROVIDER_ERROR, not FILE_NOT_FOUND.
        assertTrue(answer(activity, "main getFileProviderUri {}").startsWith("error FILE_PROVIDER_ERROR"));
    }

    @Test
    public void downloadsFolderOpensInTheDocumentsUi() throws Exception {
        ComponentName documents = new ComponentName("com.android.documentsui", "Documents");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "vnd.android.document/directory");
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        // Registers an activity that views a directory document with the openable category, so the
        // first choice resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(documents);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(documents, filter);
        assertEquals("success null", answer(activity, "main openDownloadsFolder {}"));
        assertEquals("vnd.android.document/directory", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void downloadsFolderFallsBackToThePickerElseFails() throws Exception {
        // With no such activity the call falls back to the tree picker instead of failing.
        assertEquals("success null", answer(activity, "main openDownloadsFolder {}"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());
        // From here an unresolvable start throws, and the call turns that into OPEN_FOLDER_FAILED.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(answer(activity, "main openDownloadsFolder {}").startsWith("error OPEN_FOLDER_FAILED"));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // An unknown method name answers notImplemented.
        assertEquals("notImplemented", answer(activity, "main deleteApk {}"));
    }
}
