/*
 * Registers the native module with the React host: each call to createNativeModules builds one new
 * RecordingModule bound to the given context.
 */
package cn.lanvitor.react.recording;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package an app lists to load the "Recording" module.
 */
public class RecordingPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new RecordingModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An empty list, since the module offers no native views.
    return Collections.emptyList();
  }
}
