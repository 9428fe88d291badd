/*
 * Gives React Native a new module instance bound to the context it passes in, each time it asks
 * for this package's modules.
 */
package com.altavan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers PermissionModule with React Native. It adds no view managers. Added manually in
 * MainApplication.
 */
class PermissionReactPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // JavaScript finds this module by the name it reports, "PermissionChecker" in the tests, not
    // by its class name.
    return listOf(PermissionModule(reactContext))
  }
  
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
