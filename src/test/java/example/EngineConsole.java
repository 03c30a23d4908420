/*
 * Plays the engine's side against MainActivity under Robolectric. launch prepares the device and
 * starts the activity. answer parses one text command into a channel call, a url message or key
 * presses, and returns the first answer as text. key scripts the engine's reply to key events. The
 * tests share these helpers, and run feeds answer from standard input.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import app.channel.Config;
import app.channel.Target;
import by.aprelteam.store.MainActivity;
import host.HostActivity;
import results.Reply;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's example, which plays the engine's side: it launches MainActivity, then reads lines
 * from standard input and prints each answer. JUnitCore runs it; surefire does not, by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineConsole {
    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        System.out.println("external storage: " + Environment.getExternalStorageDirectory());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input and skips blank lines. A failing line is printed rather than
        // thrown, so one bad command doesn't end the session.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(answer(activity, line));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }

    // A device as it comes (primary external storage, no all-files access), and MainActivity
    // started by the app's launcher intent.
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives Environment.getExternalStorageDirectory a primary root, which the file-provider
        // paths resolve against.
        ShadowEnvironment.addExternalDir("primary");
        // MODE_DEFAULT means every launch starts without all-files access granted.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // "main|apps METHOD {json}", "url OPERATION [json]" or "key KEYCODE true|false".
    public static String answer(MainActivity activity, String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        // With only two words, as in url 4, the arguments are null.
        Object arguments = words.length < 3 ? null : toJava(new JSONTokener(words[2]).nextValue());
        if (words[0].equals("key")) {
            // For key, the parsed third word becomes the handled value of the engine's answer.
            return key(activity, words[1], new JSONObject(Map.of("handled", arguments)));
        }
        List<Object> answers = new ArrayList<>();
        if (words[0].equals("url")) {
            List<Object> message = (List<Object>) arguments;
            // Operation 2 needs typed Config and Target objects at indexes 2 and 3, so their JSON
            // maps are replaced. Absent or non-true flags become false, and missing headers become
            // an empty map.
            if (words[1].equals("2")) {
                Map<String, Object> options = (Map<String, Object>) message.get(2);
                Config config = new Config();
                config.enableJavaScript = Boolean.TRUE.equals(options.get("enableJavaScript"));
                config.enableDomStorage = Boolean.TRUE.equals(options.get("enableDomStorage"));
                config.headers = (Map<String, String>) options.getOrDefault("headers", Map.of());
                Target target = new Target();
                target.showTitle = Boolean.TRUE.equals(((Map<?, ?>) message.get(3)).get("showTitle"));
                message.set(2, config);
                message.set(3, target);
            }
            // The reply to a url message lands in answers through answers::add.
            activity.channels.message("url/" + words[1], message, answers::add);
        } else {
            // For main and apps, the second word is the method name. Each Reply outcome becomes a
            // line starting with success, error or notImplemented, which the tests match by
            // prefix.
            activity.channels.call(words[0], words[1], arguments, new Reply() {
                public void success(Object result) {
                    answers.add("success " + result);
                }

                public void error(String code, String message, Object details) {
                    // Details are left out of the text.
                    answers.add("error " + code + ": " + message);
                }

                public void notImplemented() {
                    answers.add("notImplemented");
                }
            });
        }
        // The answer may come from another thread through the main looper.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            // Each pass runs the queued main-looper tasks and then sleeps 10 ms, so the wait ends
            // after at most about ten seconds. If nothing came by then, answers.get(0) below
            // throws.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Idles once more, even when the answer came at once, so tasks still queued on the main
        // looper run before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(answers.get(0));
    }

    // Sends the key down and up; engineAnswer is what the engine's side answers to each.
    public static String key(HostActivity activity, String keyCode, Object engineAnswer) {
        // Every message on the key-event channel gets the same engineAnswer, for the key down and
        // the key up alike.
        activity.channels.answerOnEngineSide(HostActivity.KEY_EVENTS, (message, result) -> result.send(engineAnswer));
        int code = KeyEvent.keyCodeFromString(keyCode);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // The returned summary is for the console; the tests check isFinishing themselves.
        return keyCode + ", engine answer " + engineAnswer + ": the activity " + (activity.isFinishing() ? "finished" : "runs on");
    }

    /**
     * Recursively turns org.json values into Lists, HashMaps and plain values, so handlers receive
     * ordinary Java collections. Being HashMaps, the maps do not keep the JSON key order.
     */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
