/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * a Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
