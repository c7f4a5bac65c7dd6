package dev.obromex.mobiletest;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    ArchivePicker archivePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge that loads the plugins.
        registerPlugin(RoTcpPlugin.class);
        registerPlugin(RoFilesPlugin.class);
        super.onCreate(savedInstanceState);
        archivePicker = new ArchivePicker(getBridge());
        // Needs the bridge made by super.onCreate, so it must follow that call.
        getBridge().getWebView().setWebChromeClient(archivePicker);
        GamePatchStore patchStore = new GamePatchStore(this);
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only https requests to localhost under the patch prefix are served from the
                // store; all others go to the bridge's own handling.
                if ("https".equals(request.getUrl().getScheme())
                        && "localhost".equals(request.getUrl().getHost())
                        && request.getUrl().getPath().startsWith("/_mobile_patches/"))
                    return patchStore.serve(request.getUrl().getPath());
                return super.shouldInterceptRequest(view, request);
            }
        });
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Sets the pending flag in the cro_renderer_recovery preferences; apply writes it
                // without blocking.
                SharedPreferences.Editor editor = getSharedPreferences("cro_renderer_recovery", MODE_PRIVATE).edit();
                editor.putBoolean("pending", true);
                editor.apply();
                Log.w("CRO-Renderer", "Renderer terminated; saved game archives preserved; recovery graphics queued.");
                // The WebView is detached from its parent before destroy, and the bridge is shut
                // down and cleared so it is not used again.
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                if (bridge != null) {
                    bridge.onDestroy();
                    bridge = null;
                }
                showRecovery();
                // Returning true reports that the crash was handled, so Android does not end the
                // app process.
                return true;
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With the bridge gone, back recreates the activity; otherwise it asks the page to
                // open its guide if it defines openMobileGuide.
                if (getBridge() == null) recreate();
                else getBridge().getWebView().evaluateJavascript(
                        "window.openMobileGuide && window.openMobileGuide()", null);
            }
        });
        enterImmersiveMode();
    }

    /**
     * Replaces the dead WebView with plain native views; recreate() rebuilds the activity and
     * bridge from scratch.
     */
    private void showRecovery() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setPadding(32, 32, 32, 32);
        screen.setBackgroundColor(Color.rgb(16, 43, 43));
        TextView text = new TextView(this);
        text.setText("The graphics renderer stopped. Your game files are saved. Reconnect with lighter graphics.");
        text.setTextColor(Color.WHITE);
        text.setTextSize(18f);
        text.setGravity(Gravity.CENTER);
        screen.addView(text);
        Button button = new Button(this);
        button.setText("Reconnect with safe graphics");
        button.setOnClickListener(ignored -> recreate());
        screen.addView(button);
        setContentView(screen);
        enterImmersiveMode();
    }

    private void enterImmersiveMode() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        // System bars stay hidden and come back only briefly after a swipe from the edge.
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again each time the window regains focus.
        if (hasFocus) enterImmersiveMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the screen awake only while resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }
}
