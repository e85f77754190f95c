// Stand-in for React Native's bridge (the host program): the context handed to a package; its
// JS event emitter is the one that the host supplies, so the host sees every event.
package com.facebook.react.bridge;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext {
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
  private final CatalystInstance catalystInstance = new CatalystInstance();

  public ReactApplicationContext(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
    this.emitter = emitter;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(emitter);
  }

  public CatalystInstance getCatalystInstance() {
    return catalystInstance;
  }
}
