// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.modules.core;

/** Gets the answer to a permission request; returns true once it has handled it. */
public interface PermissionListener {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
