// Stand-in for React Native's bridge (the host program): the emitter of events to JS listeners.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
