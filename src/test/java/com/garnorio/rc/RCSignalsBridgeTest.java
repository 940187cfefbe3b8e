/*
 * Checks that RCSignalsBridge.setCustomSignals turns a JSON object into Remote Config custom
 * signals and does nothing with input it cannot use. Results are read back from the
 * FirebaseRemoteConfig singleton, which keeps and merges signals across calls, so the second test
 * compares snapshots instead of expecting an empty map.
 */
package com.garnorio.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RCSignalsBridgeTest {

  /**
   * The stub returns a copy, so a snapshot stays fixed across later calls.
   */
  private static Map<String, String> held() {
    return FirebaseRemoteConfig.getInstance().getCustomSignals();
  }

  @Test
  public void setsEveryKeyAsStringAndSkipsEmptyKey() {
    RCSignalsBridge.setCustomSignals(
        "{\"level\":3,\"vip\":true,\"ratio\":1.5,\"name\":\"ann\",\"tags\":[\"a\"],\"\":\"x\"}");

    Map<String, String> signals = held();
    assertEquals("3", signals.get("level"));
    assertEquals("true", signals.get("vip"));
    assertEquals("1.5", signals.get("ratio"));
    assertEquals("ann", signals.get("name"));
    // Arrays are expected as compact JSON text, not as joined elements.
    assertEquals("[\"a\"]", signals.get("tags"));
    assertFalse(signals.containsKey(""));
  }

  @Test
  public void badInputLeavesRemoteConfigUntouched() {
    RCSignalsBridge.setCustomSignals("{\"kept\":\"yes\"}");
    Map<String, String> before = held();

    // Null, blank, truncated JSON and a top-level array must each be ignored.
    RCSignalsBridge.setCustomSignals(null);
    RCSignalsBridge.setCustomSignals("   ");
    RCSignalsBridge.setCustomSignals("{\"broken\":");
    RCSignalsBridge.setCustomSignals("[\"not\",\"an\",\"object\"]");

    assertEquals(before, held());
  }
}
