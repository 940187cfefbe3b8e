/*
 * Stand-in for Firebase Remote Config's custom signals and their builder (see FirebaseRemoteConfig).
 */
package com.google.firebase.remoteconfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomSignals {
  final Map<String, String> values;

  private CustomSignals(Map<String, String> values) {
    this.values = values;
  }

  /** The builder: c(key, value) puts a signal, b() builds. */
  public static class a_2 {
    private final Map<String, String> values = new LinkedHashMap<>();

    public a_2 c(String key, String value) {
      values.put(key, value);
      return this;
    }

    public CustomSignals b() {
      return new CustomSignals(new LinkedHashMap<>(values));
    }
  }
}
