// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /** The stand-in has no Fabric renderer. */
  val fabricEnabled: Boolean = false
}
