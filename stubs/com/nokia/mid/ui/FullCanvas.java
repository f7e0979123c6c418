/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no
 * registry serves: a Canvas that takes the whole screen, on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands remain allowed here; Nokia's FullCanvas throws IllegalStateException on
        // addCommand.
        setFullScreenMode(true);
    }
}
