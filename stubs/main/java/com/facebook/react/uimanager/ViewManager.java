// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.uimanager;

/** A native view type for the renderer; this app's packages supply none. */
public abstract class ViewManager<T, C> {}
