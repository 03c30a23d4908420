/*
 * Answers bridge calls by running one NativeBridge operation, chosen by the operation number, for
 * each incoming message. Each message is a list of positional arguments. The reply is always a
 * list sent through the MethodResult: the call's value at index 0 on success, or the list from
 * ErrorMapper.wrapError when any Throwable is raised. Operations cover checking a URL, opening a
 * URL with headers, opening with options, querying a capability and broadcasting a close action.
 */
package app.channel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import nativebridge.NativeBridge;
import host.HostActivity;
import channel.MessageHandler;
import messaging.MethodResult;
import errors.ErrorMapper;

public final class PluginCallHandler implements MessageHandler {
    // Selects which bridge call this handler serves.
    public final int operation;
    /**
     * The shared bridge whose activity, context and helper calls every operation uses.
     */
    public final NativeBridge bridge;

    public PluginCallHandler(NativeBridge nativeBridge, int operation) {
        this.operation = operation;
        this.bridge = nativeBridge;
    }

    @Override // channel.MessageHandler
    public final void handle(Object message, MethodResult methodResult) {
        switch (this.operation) {
            case 0: {
                NativeBridge nativeBridge = this.bridge;
                ArrayList result = new ArrayList();
                // The cast and get(0) sit outside the try, so a malformed message throws out of
                // handle instead of becoming an error reply.
                String url = (String) ((ArrayList) message).get(0);
                try {
                    result.add(0, nativeBridge.checkUrl(url));
                } catch (Throwable th) {
                    result = ErrorMapper.wrapError(th);
                }
                methodResult.send(result);
                return;
            }
            case 1: {
                NativeBridge nativeBridge = this.bridge;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Map<String, String> headers = (Map) args.get(1);
                try {
                    HostActivity hostActivity = (HostActivity) nativeBridge.activity;
                    if (hostActivity == null) {
                        // With no activity attached, the call fails through the catch below as an
                        // error reply rather than a false result.
                        throw new UnavailableException();
                    }
                    Boolean launched;
                    try {
                        hostActivity.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(url)).putExtra("com.android.browser.headers", NativeBridge.buildHeaders(headers)));
                        launched = Boolean.TRUE;
                    } catch (ActivityNotFoundException e) {
                        launched = Boolean.FALSE;
                    }
                    result.add(0, launched);
                } catch (Throwable th) {
                    result = ErrorMapper.wrapError(th);
                }
                methodResult.send(result);
                return;
            }
            case 2: {
                NativeBridge nativeBridge = this.bridge;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Boolean enabled = (Boolean) args.get(1);
                // Arguments are read by position: URL, flag, Config and Target, with casts that
                // throw if the caller's order differs.
                Config config = (Config) args.get(2);
                Target target = (Target) args.get(3);
                try {
                    result.add(0, nativeBridge.openWithOptions(url, enabled, config, target));
                } catch (Throwable th) {
                    result = ErrorMapper.wrapError(th);
                }
                methodResult.send(result);
                return;
            }
            case 3: {
                NativeBridge nativeBridge = this.bridge;
                ArrayList result = new ArrayList();
                try {
                    result.add(0, nativeBridge.queryCapability());
                } catch (Throwable th) {
                    result = ErrorMapper.wrapError(th);
                }
                methodResult.send(result);
                return;
            }
            default: {
                NativeBridge nativeBridge = this.bridge;
                ArrayList result = new ArrayList();
                try {
                    // Sends a broadcast with the action "close action" and replies with a single
                    // null entry, so the caller gets a success with no value.
                    nativeBridge.context.sendBroadcast(new Intent("close action"));
                    result.add(0, null);
                } catch (Throwable th) {
                    result = ErrorMapper.wrapError(th);
                }
                methodResult.send(result);
                return;
            }
        }
    }
}
