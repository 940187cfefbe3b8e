/*
 * Stand-in for Firebase Remote Config, which no registry here serves. It fetches nothing: it keeps
 * the custom signals it is given, so that they can be read back.
 */
package com.google.firebase.remoteconfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

  private final Map<String, String> customSignals = new LinkedHashMap<>();

  public static FirebaseRemoteConfig getInstance() {
    return INSTANCE;
  }

  /** A later call adds to and replaces what is held. */
  public synchronized void setCustomSignals(CustomSignals signals) {
    customSignals.putAll(signals.values);
  }

  public synchronized Map<String, String> getCustomSignals() {
    return new LinkedHashMap<>(customSignals);
  }
}
