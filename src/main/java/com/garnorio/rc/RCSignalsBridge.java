/*
 * Turns a JSON object string into Remote Config custom signals, storing each value as a string,
 * and logs instead of throwing on blank input, parse failure or any other error.
 */
package com.garnorio.rc;

import android.util.Log;

import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class RCSignalsBridge {
  private static final String TAG = "RCSignalsBridge";

  /** 將 JSON 物件的鍵值設為 Remote Config 的 custom signals */
  public static void setCustomSignals(String json) {
    // Blank or whitespace-only input returns before any Firebase or JSON work is done.
    if (json == null || json.trim().isEmpty()) {
      Log.w(TAG, "ignore empty_input");
      return;
    }

    try {
      // 取得 Remote Config
      FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

      // 把 JSON 物件展開成 CustomSignals
      JSONObject obj = new JSONObject(json);
      CustomSignals.Builder signals = new CustomSignals.Builder();

      Iterator<String> it = obj.keys();
      while (it.hasNext()) {
        String k = it.next();
        // Empty keys are skipped rather than passed to the builder.
        if (k == null || k.isEmpty()) continue;
        // 以字串儲存
        String v = obj.optString(k, null);
        if (v != null) {
          signals.put(k, v);
        }
      }

      // 套用（不 fetch）
      Log.i(TAG, "apply start");
      // The call's return value is ignored, so the next log only means the call returned.
      rc.setCustomSignals(signals.build());
      Log.i(TAG, "apply ok");

    } catch (JSONException je) {
      Log.e(TAG, "parse_error " + je.getMessage());
    } catch (Exception e) {
      Log.e(TAG, "apply error " + e.getMessage());
    }
  }
}
