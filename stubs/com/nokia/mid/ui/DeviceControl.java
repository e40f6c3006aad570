/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * the vibrator, handed on to the running MIDlet's Display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
    }

    public static void stopVibra() {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate(0);
    }
}
