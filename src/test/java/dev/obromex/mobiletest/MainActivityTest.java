package dev.obromex.mobiletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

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
        JSONObject status = page.call("RoFiles", "status", "{}");
        assertEquals(false, status.getBoolean("archivesReady"));
        assertEquals("Server endpoint is not configured for this build.",
                page.call("RoTcp", "connect", "{\"id\":\"a\",\"host\":\"example.org\",\"port\":6900}")
                        .getString("error"));
        page.controller.pause();
        assertEquals(0, page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
