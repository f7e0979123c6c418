/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DeviceControl): the vibrator
 * is a device, so this is a plain stand-in that lets the code run.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    /**
     * Does nothing here, unlike Nokia's, which runs the vibrator.
     */
    public static void startVibra(int freq, long duration) {
    }
}
