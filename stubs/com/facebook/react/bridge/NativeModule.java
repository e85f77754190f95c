// Stand-in for React Native's bridge (the host program): a module that JS finds by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
