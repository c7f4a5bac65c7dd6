package dev.obromex.mobiletest;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of the bridge: launches MainActivity as Android does, calls plugins through the
 * androidBridge interface and reads their answers from the scripts Capacitor evaluates.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    MainActivity activity;
    private final List<JSONObject> answers = new ArrayList<>();
    private String last;
    private int next;

    Page() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps its roots for the process; each test has new app folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Saves a valid set of game archives, as a finished download does. */
    void saveArchives() throws Exception {
        File folder = new File(activity.getExternalFilesDir(null), "game-archives");
        folder.mkdirs();
        List<File> files = new ArrayList<>();
        for (String name : new String[] {"main.grf", "data.grf", "palette.grf"}) {
            files.add(Files.write(new File(folder, name).toPath(), BaseDownloadStoreTest.archive(name)).toFile());
        }
        ArchivePicker.saveDownloaded(activity, files);
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    String send(String plugin, String method, String options) {
        String id = String.valueOf(++next);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer to a call: its "data" on success, or {"error": message}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            for (JSONObject answer : answers)
                if (id.equals(answer.getString("callbackId"))) {
                    answers.remove(answer);
                    return answer.optBoolean("success") ? answer.optJSONObject("data") == null
                            ? new JSONObject() : answer.getJSONObject("data")
                            : new JSONObject().put("error", answer.getJSONObject("error").getString("message"));
                }
            idle();
        }
        throw new AssertionError("No answer to call " + id);
    }

    /** Runs the main looper's tasks one by one, keeping every answer that they evaluate. */
    void idle() throws Exception {
        if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        else shadowOf(Looper.getMainLooper()).runOneTask();
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        if (script != null && script != last && script.startsWith("window.Capacitor.fromNative(")) {
            answers.add(new JSONObject(script.substring(28, script.length() - 1)));
        }
        last = script;
    }
}
