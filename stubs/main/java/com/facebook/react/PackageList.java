// Stand-in for React Native (see README): in a real build React Native's autolinking generates
// this class from the JavaScript app's native dependencies. Nothing is autolinked here.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    // Always empty, so the MainReactPackage that React Native's generated list puts first is
    // absent too.
    return new ArrayList<>();
  }
}
