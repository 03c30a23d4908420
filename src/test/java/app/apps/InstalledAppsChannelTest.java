/*
 * Checks the apps channel end to end through EngineConsole.answer. scanInstalledApps lists
 * packages as maps and skips system ones unless excludeSystem is false. getAppIcon answers Base64
 * WebP, and bad input or a missing activity gives error answers. Native graphics mode lets real
 * image encoding run.
 */
package app.apps;

import static example.EngineConsole.answer;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.channel.ChannelHandler;
import by.aprelteam.store.MainActivity;
import example.EngineConsole;
import plugin.AppService;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstalledAppsChannelTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = EngineConsole.launch();
        // Every test gets these two packages, one plain and one flagged FLAG_SYSTEM, besides this
        // app's own package.
        install("com.example.user", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        // Shows up in the list as version=1.2 and versionCode=7.
        info.setLongVersionCode(7);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void scanListsTheNonSystemAppsWithTheirKeysInOrder() throws Exception {
        String apps = answer(activity, "apps scanInstalledApps {}");
        // The whole entry is matched as a map's toString, so this fixes the key order and every
        // value; here the name equals the package name.
        assertTrue(apps, apps.contains("{name=com.example.user, version=1.2, versionCode=7, packageName=com.example.user,"
                + " iconPath=null, isSystem=false, enabled=true}"));
        // This app is not flagged as a system app, so it is listed too.
        assertTrue(apps, apps.contains("packageName=by.aprelteam.store"));
        assertFalse(apps, apps.contains("com.example.system"));
    }

    @Test
    public void scanOptionsAndErrors() throws Exception {
        // excludeSystem false brings the system package back into the list.
        assertTrue(answer(activity, "apps scanInstalledApps {\"excludeSystem\": false}").contains("packageName=com.example.system"));
        // A non-boolean excludeSystem gives an error answer; the code is not pinned here.
        assertTrue(answer(activity, "apps scanInstalledApps {\"excludeSystem\": \"no\"}").startsWith("error "));
        // Replaces the apps handler with one whose AppService has no activity, which must answer
        // NO_CONTEXT.
        activity.channels.register("apps", new ChannelHandler(1, new AppService()));
        assertTrue(answer(activity, "apps scanInstalledApps {}").startsWith("error NO_CONTEXT"));
    }

    @Test
    public void iconIsWebpInBase64() throws Exception {
        String icon = answer(activity, "apps getAppIcon {\"packageName\": \"com.example.user\"}");
        // Strips the "success " prefix. A WebP file begins with RIFF in bytes 0 to 3 and has WEBP
        // in bytes 8 to 11.
        byte[] bytes = Base64.getDecoder().decode(icon.substring("success ".length()));
        assertEquals("RIFF", new String(bytes, 0, 4, US_ASCII));
        assertEquals("WEBP", new String(bytes, 8, 4, US_ASCII));
    }

    @Test
    public void iconNeedsAnInstalledPackage() throws Exception {
        assertTrue(answer(activity, "apps getAppIcon {}").startsWith("error INVALID_ARGUMENT"));
        // A missing packageName gives INVALID_ARGUMENT; a package that is not installed gives some
        // other error.
        assertTrue(answer(activity, "apps getAppIcon {\"packageName\": \"com.example.none\"}").startsWith("error "));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // An unknown method name answers notImplemented rather than an error.
        assertEquals("notImplemented", answer(activity, "apps scanApps {}"));
    }
}
