/*
 * Tests MainActivity through Page. At start, the archive picker is the WebView's chrome client,
 * the screen stays on and the system bars are hidden, and both plugins answer calls. Back runs the
 * page's guide script. When the renderer crashes, the bridge is dropped and rebuilt after the user
 * either clicks a view on the recovery screen or presses back. A one-shot flag then tells the page
 * it recovered.
 */
package dev.obromex.mobiletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        Page page = new Page();
        assertSame(page.activity.archivePicker, shadowOf(page.webView()).getWebChromeClient());
        assertTrue((page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The system bars are hidden while the game page is shown.
        assertFalse(page.activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.systemBars()));
        JSONObject status = page.call("RoFiles", "status", "{}");
        assertEquals(false, status.getBoolean("archivesReady"));
        // RoTcp is reachable, but this build has no server endpoint, so connect fails with an
        // error.
        assertEquals("Server endpoint is not configured for this build.",
                page.call("RoTcp", "connect", "{\"id\":\"a\",\"host\":\"example.org\",\"port\":6900}")
                        .getString("error"));
        // Pausing clears keep-screen-on.
        page.controller.pause();
        assertEquals(0, page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backOpensTheGuideAndRecoversFromALostRenderer() throws Exception {
        Page page = new Page();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // The guard makes back harmless when the page defines no guide.
        assertEquals("window.openMobileGuide && window.openMobileGuide()", shadowOf(page.webView()).getLastEvaluatedJavascript());
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // One pass recovers through the view at index 1 of the recovery screen, the other through
        // back.
        for (boolean button : new boolean[] {true, false}) {
            MainActivity lost = page.activity;
            WebView view = page.webView();
            // Returning true marks the crash as handled, and the bridge is released.
            assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, crash));
            assertNull(lost.getBridge());
            ViewGroup screen = (ViewGroup) ((ViewGroup) lost.findViewById(android.R.id.content)).getChildAt(0);
            if (button) screen.getChildAt(1).performClick();
            else lost.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Recovery may replace the activity, so the current one is taken from the controller
            // before its bridge is checked.
            page.activity = page.controller.get();
            assertNotNull(page.activity.getBridge());
        }
        // Reports true once after recovery, then false because the flag is consumed.
        assertEquals(true, page.call("RoFiles", "consumeRendererRecovery", "{}").getBoolean("recovered"));
        assertEquals(false, page.call("RoFiles", "consumeRendererRecovery", "{}").getBoolean("recovered"));
    }
}
