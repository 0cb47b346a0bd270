/*
 * Runnable that sleeps for a set number of milliseconds and then invokes a React Native callback
 * once.
 */
package com.mitador.spectre.bridge;

import com.facebook.react.bridge.Callback;

public class SleepyThread implements Runnable {

  private int mMilliseconds;
  private Callback callback;

  public SleepyThread(int milliseconds, Callback callback) {
    this.mMilliseconds = milliseconds;
    this.callback = callback;
  }

  public void run() {
    try {
      Thread.sleep(mMilliseconds);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      // Placed in finally so the callback fires even when the sleep is interrupted.
      callback.invoke();
    }
  }
}
