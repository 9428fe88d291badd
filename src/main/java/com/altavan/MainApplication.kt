/*
 * Builds the app's single ReactHost lazily on first access of reactHost, combining autolinked
 * packages from PackageList with this app's own packages, and loads React Native when the
 * application is created.
 */
package com.altavan

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {
    // Cache ReactHost to prevent duplicate creation
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).getPackages()
          .apply {
            // getPackages returns a list that accepts add, so these packages are appended after
            // all autolinked ones, in the order written.
            add(ContactPickerPackage())
            add(AppListPackage())
            add(PermissionReactPackage())
            add(ContactsPackage())
            add(CallLogPackage())
            add(ExtendedDeviceInfoPackage())
            add(PermissionSettingsReactPackage())
            add(SplashScreenPackage())
            add(ImagePickerPackage())
            add(ImageSaverPackage())
          }

        DefaultReactHost.getDefaultReactHost(
            applicationContext,
            packageList = packages
        )
    }

    override fun onCreate() {
        super.onCreate()
        loadReactNative(this)
    }
}
