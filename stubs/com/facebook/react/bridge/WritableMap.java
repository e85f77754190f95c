// Stand-in for React Native's bridge (the host program): a map handed over to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putInt(String key, int value);

  void putDouble(String key, double value);
}
