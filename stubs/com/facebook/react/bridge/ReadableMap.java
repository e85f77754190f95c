// Stand-in for React Native's bridge (the host program): a map handed over from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  int getInt(String name);

  double getDouble(String name);
}
