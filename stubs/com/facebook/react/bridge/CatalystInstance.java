// Stand-in for React Native's bridge (the host program): the React instance; the host destroys it.
package com.facebook.react.bridge;

public class CatalystInstance {
  private volatile boolean destroyed;

  public boolean isDestroyed() {
    return destroyed;
  }

  public void destroy() {
    destroyed = true;
  }
}
