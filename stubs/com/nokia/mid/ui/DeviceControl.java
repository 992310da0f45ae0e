// Stand-in for the Nokia UI API's backlight control, which no registry serves:
// the emulated phone has no backlight, so a request for it changes nothing.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(final int light, final int level) {
  }
}
