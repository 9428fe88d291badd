// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
