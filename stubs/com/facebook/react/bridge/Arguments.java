// Stand-in for React Native's bridge (the host program): creates the maps that cross it, here a
// plain map that prints as {freq=440.0}.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
  public static WritableMap createMap() {
    return new PlainMap();
  }

  private static class PlainMap extends LinkedHashMap<String, Number> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
      return containsKey(name);
    }

    @Override
    public int getInt(String name) {
      return get(name).intValue();
    }

    @Override
    public double getDouble(String name) {
      return get(name).doubleValue();
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
      put(key, value);
    }
  }
}
