/*
 * Exposes the game patch store, the base archive downloads, the archive picker, app update checks,
 * outside links, a renderer-recovery flag, power readings and the chat keyboard to the web layer.
 * Slow work goes through WORK, a single thread shared by every instance, so status reads, download
 * starts, patch checks, patch application and verification run one at a time in call order.
 * downloadArchives and applyUpdates each refuse to start while the other side reports busy. Calls
 * that start activities or touch the keyboard are posted to the UI thread.
 */
package dev.obromex.mobiletest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "RoFiles")
public class RoFilesPlugin extends Plugin {
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  private static final ExecutorService APP_WORK = Executors.newSingleThreadExecutor();

  /**
   * Builds a fresh store on each call, bound to the plugin's current context.
   */
  private GamePatchStore store() {
    return new GamePatchStore(getContext());
  }

  /**
   * Assumes the host activity is MainActivity; any other activity throws ClassCastException, which
   * archivesReady turns into false and verifyAssets turns into a rejection.
   */
  private ArchivePicker picker() {
    return ((MainActivity) getActivity()).archivePicker;
  }

  /**
   * Ready means saved() returned without throwing; any exception it throws counts as not ready.
   */
  private boolean archivesReady() {
    try {
      picker().saved();
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Adds the archivesReady flag to the download status object so callers get both in one reply.
   */
  private JSONObject downloads() throws Exception {
    return new BaseDownloadStore(getContext()).status().put("archivesReady", archivesReady());
  }

  @PluginMethod
  public void status(PluginCall call) {
    // Merges both stores into one reply: the patch status gains archivesReady and nests the full
    // download status under downloads, and busy is true if either side is busy, e.g. patch busy
    // false with downloads busy true gives true.
    WORK.execute(() -> {
      try {
        JSONObject patch = store().status();
        JSONObject archives = downloads();
        patch.put("archivesReady", archives.getBoolean("archivesReady"))
            .put("downloads", archives)
            .put("busy", patch.getBoolean("busy") || archives.getBoolean("busy"));
        call.resolve(new JSObject(patch.toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void archiveDownloadStatus(PluginCall call) {
    WORK.execute(() -> {
      try {
        call.resolve(new JSObject(downloads().toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void downloadArchives(PluginCall call) {
    WORK.execute(() -> {
      try {
        // Archives that are already ready skip the download, and the call still resolves with the
        // current download status.
        if (!archivesReady()) {
          // A busy patch operation blocks a download start and rejects the call.
          if (store().status().getBoolean("busy")) {
            throw new IOException("Wait for the patch operation to finish");
          }
          new BaseDownloadStore(getContext())
              .start(call.getBoolean("wifiOnly", true));
        }
        call.resolve(new JSObject(downloads().toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void cancelArchiveDownloads(PluginCall call) {
    // Runs on the calling thread rather than WORK, so a cancel does not wait behind queued patch
    // or download work.
    try {
      new BaseDownloadStore(getContext()).cancel();
      call.resolve();
    } catch (Exception error) {
      call.reject(error.getMessage());
    }
  }

  @PluginMethod
  public void openCommunityLink(PluginCall call) {
    final String destination = call.getString("destination", "");
    final String url;
    // Only the two known destinations map to a URL; anything else, including a missing value read
    // as an empty string, is rejected before the UI thread is used.
    if ("browser".equals(destination)) {
      url = "https://" + RoTcpPlugin.GAME_HOST + "/";
    } else if ("discord".equals(destination)) {
      url = "https://discord.gg/example-invite";
    } else {
      call.reject("Unknown Community RO link");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE limits handlers to those that accept links from a browser; if no
        // activity can be started, the call is rejected with the reason.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        getActivity().startActivity(intent);
        call.resolve();
      } catch (Exception error) {
        call.reject("Could not open a browser for this link: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void chooseArchives(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Only flags the picker for its next opening and resolves at once; the call does not wait
      // for an archive choice.
      picker().replaceOnNextOpen();
      call.resolve();
    });
  }

  @PluginMethod
  public void checkUpdates(PluginCall call) {
    WORK.execute(() -> {
      try {
        call.resolve(new JSObject(store().check().toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  // Runs on its own single-thread queue so it never waits behind a patch or
  // archive operation.
  @PluginMethod
  public void checkAppUpdate(PluginCall call) {
    APP_WORK.execute(() -> {
      try {
        call.resolve(new JSObject(new AppUpdateStore(getContext()).check().toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  // Opens the validated APK download in the system browser.
  @PluginMethod
  public void downloadAppUpdate(PluginCall call) {
    final String version = call.getString("version", "");
    final String downloadUrl = call.getString("downloadUrl", "");
    try {
      // Validation runs on the calling thread, so an invalid version or URL is rejected with the
      // validator's message and no browser opens.
      AppReleasePolicy.validateDownload(version, downloadUrl);
    } catch (Exception error) {
      call.reject(error.getMessage());
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        getActivity().startActivity(intent);
        call.resolve();
      } catch (Exception error) {
        call.reject("Could not open the APK download: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void applyUpdates(PluginCall call) {
    WORK.execute(() -> {
      try {
        // Mirrors the check in downloadArchives: a busy archive download blocks patching.
        if (new BaseDownloadStore(getContext()).status().getBoolean("busy")) {
          throw new IOException("Wait for the game archives to finish downloading");
        }
        // repair defaults to false; each progress object becomes a progress event, and a failed
        // notify is swallowed so it cannot abort the patch.
        JSONObject result = store().apply(call.getBoolean("repair", false), progress -> {
          try {
            notifyListeners("progress", new JSObject(progress.toString()));
          } catch (Exception ignored) {}
        });
        call.resolve(new JSObject(result.toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void verifyAssets(PluginCall call) {
    WORK.execute(() -> {
      try {
        // When saved() throws, the call is rejected with that error before any verification runs.
        picker().saved();
        call.resolve(new JSObject(store().verify().toString()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void consumeRendererRecovery(PluginCall call) {
    SharedPreferences preferences =
        getActivity().getSharedPreferences("cro_renderer_recovery", Context.MODE_PRIVATE);
    boolean recovered = preferences.getBoolean("pending", false);
    preferences.edit().remove("pending").apply();
    JSObject result = new JSObject();
    result.put("recovered", recovered);
    call.resolve(result);
  }

  // Best-effort thermal/power-save/charging snapshot. Never rejects: an
  // unavailable value is represented by a missing field.
  @PluginMethod
  public void getPerformanceState(PluginCall call) {
    JSObject result = new JSObject();
    try {
      Context context = getContext();
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (power != null) {
        result.put("powerSave", power.isPowerSaveMode());
        // getCurrentThermalStatus exists only on Android 10 (API 29, Q) and newer, so older
        // devices omit thermal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          result.put("thermal", power.getCurrentThermalStatus());
        }
      }
      BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
      if (battery != null) {
        result.put("charging", battery.isCharging());
        int capacity = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Capacity becomes a fraction, e.g. 57 gives 0.57; readings outside 0 to 100 are left out.
        if (capacity >= 0 && capacity <= 100) {
          result.put("level", capacity / 100.0);
        }
      }
    } catch (Exception ignored) {}
    call.resolve(result);
  }

  @PluginMethod
  public void hideChatKeyboard(PluginCall call) {
    // Both keyboard calls post a ChatKeyboardTask on the UI thread and differ only in the flag,
    // false here and true in showChatKeyboard.
    getActivity().runOnUiThread(new ChatKeyboardTask(this, call, false));
  }

  @PluginMethod
  public void showChatKeyboard(PluginCall call) {
    getActivity().runOnUiThread(new ChatKeyboardTask(this, call, true));
  }
}
