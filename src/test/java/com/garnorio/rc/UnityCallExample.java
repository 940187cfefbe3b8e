package com.garnorio.rc;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game engine's part: hands the JSON given as -Djson=... to the bridge, shows the bridge's
 * log lines and prints the signals that Remote Config then holds. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallExample {
  @Test
  public void run() {
    ShadowLog.stream = System.out;
    RCSignalsBridge.setCustomSignals(System.getProperty("json"));
    System.out.println("Remote Config custom signals: "
        + FirebaseRemoteConfig.getInstance().getCustomSignals());
  }
}
