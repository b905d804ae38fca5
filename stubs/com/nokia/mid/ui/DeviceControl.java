/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibra motor is
 * the device's: here nothing vibrates.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
