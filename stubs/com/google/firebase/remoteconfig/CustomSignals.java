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

  public static class Builder {
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Takes String only; Firebase's builder also accepts long and double.
     */
    public Builder put(String key, String value) {
      values.put(key, value);
      return this;
    }

    public CustomSignals build() {
      return new CustomSignals(new LinkedHashMap<>(values));
    }
  }
}
