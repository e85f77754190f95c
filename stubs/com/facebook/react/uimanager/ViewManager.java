// Stand-in for React Native (the host program): the base of a native view; this module has none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
