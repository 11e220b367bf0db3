/*
 * Prints whether Windows is 64- or 32-bit, with its version string, both read through the shared
 * WinUtils instance; native-access exceptions propagate out of main.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.util.WinUtils;

public class WindowsDetector {

  public static void main(String[] args) throws NativeApiNotAvailable, NativeCallException {
    boolean x64 = WinUtils.getInstance().isWin64();
    System.out.println("Running on " + (x64 ? "64" : "32") + "-bit version of Windows " +
        WinUtils.getInstance().getOsVersionVersionString());
  }
}
