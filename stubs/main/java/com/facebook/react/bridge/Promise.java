// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

/** The JavaScript promise a module method settles once. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);
}
