package com.zalviren.cover.izpack;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

/**
 * Downcall native interface to Windows API.
 */
class WindowsNotifications {
  private WindowsNotifications() {
  }

  private static final String ENVIRONMENT = "Environment";
  private static final int WM_SETTINGCHANGE = 0x001A;
  private static final WinDef.WPARAM NO_ADDITIONAL_MESSAGE_SPECIFIC_INFORMATION =
      new WinDef.WPARAM();
  private static final int TIMEOUT_IN_MS = 5000;
  private static final WinDef.DWORDByReference IGNORE_RESULT = new WinDef.DWORDByReference();

  /**
   * Broadcasts a setting change for "Environment" so running processes reload it.
   */
  static void pathEnvironmentVariableChanged() {
    // Wide string, hence WCHAR.
    Pointer pointer = new Memory(Native.WCHAR_SIZE * (ENVIRONMENT.length() + 1));
    // "Environment" is 11 characters plus a terminating null, so the buffer holds 12 WCHARs.
    pointer.setWideString(0, ENVIRONMENT);

    // The 5000 ms timeout limits how long each window can hold up the broadcast, and the
    // per-window results are ignored.
    User32.INSTANCE.SendMessageTimeout(
        WinUser.HWND_BROADCAST,
        WM_SETTINGCHANGE,
        NO_ADDITIONAL_MESSAGE_SPECIFIC_INFORMATION,
        new WinDef.LPARAM(Pointer.nativeValue(pointer)),
        WinUser.SMTO_NORMAL,
        TIMEOUT_IN_MS,
        IGNORE_RESULT);
  }
}
