/*
 * Shows or hides the soft keyboard for the bridge's web view and resolves the plugin call with
 * whether the input method manager accepted the request.
 */
package dev.obromex.mobiletest;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class ChatKeyboardTask implements Runnable {
    private RoFilesPlugin plugin;
    private PluginCall call;
    private boolean show;

    public ChatKeyboardTask(RoFilesPlugin plugin, PluginCall call, boolean show) {
        this.plugin = plugin;
        this.call = call;
        this.show = show;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) plugin.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        WebView webView = plugin.getBridge().getWebView();
        boolean requested;
        if (show) {
            // Focus comes first because showSoftInput acts on the view that has focus.
            webView.requestFocus();
            requested = imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        } else
            requested = imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        JSObject ret = new JSObject();
        ret.put("requested", requested);
        call.resolve(ret);
    }
}
