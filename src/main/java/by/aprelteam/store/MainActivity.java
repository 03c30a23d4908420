/*
 * Connects the engine's calls to their handlers once the host activity is created. The main
 * channel answers through this activity, the apps channel through an AppService, and all five url
 * operations through one shared NativeBridge.
 */
package by.aprelteam.store;

import android.os.Bundle;

import app.channel.ChannelHandler;
import app.channel.PluginCallHandler;
import host.HostActivity;
import nativebridge.NativeBridge;
import plugin.AppService;

/**
 * The activity the app starts with. It registers the app's handlers on the engine's channels:
 * "main", "apps", "url/0" to "url/4" (one per bridge operation), and the key-event reply handler.
 */
public class MainActivity extends HostActivity {
    public static int sharedState;
    // Set once the all-files-access settings have been opened for the user.
    public boolean awaitingStoragePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChannelHandler mainHandler = new ChannelHandler(0, this);
        channels.register("main", mainHandler);
        AppService appService = new AppService();
        // AppService and NativeBridge both start with a null activity. Without this assignment the
        // apps calls answer NO_CONTEXT and the url open operations throw UnavailableException,
        // which the tests show by registering unattached copies.
        appService.activity = this;
        channels.register("apps", new ChannelHandler(1, appService));
        // The bridge gets this activity twice: as the Context for package-manager queries and as
        // the activity that starts intents.
        NativeBridge bridge = new NativeBridge(this);
        bridge.activity = this;
        for (int operation = 0; operation <= 4; operation++) {
            channels.register("url/" + operation, new PluginCallHandler(bridge, operation));
        }
        // Its owner's owner is this activity, which receives the engine's answer to each key.
        setKeyEventReplyHandler(new ChannelHandler(0, mainHandler));
    }
}
