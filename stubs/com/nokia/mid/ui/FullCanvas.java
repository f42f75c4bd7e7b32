/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves and
 * MicroEmulator does not bring: a Canvas that switches itself to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
