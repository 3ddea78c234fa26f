/*
 * Contract for a video window: it supplies a native visual, accepts a controller's registration
 * and removal, and switches fullscreen.
 */
package org.welmeria;

import com.sun.jna.Pointer;

public interface XineVideoView {
    public Pointer getVisual(Pointer display);
    public void registerXineController(XineController xineController);
    public void unregisterXineController();
    public void enterFullscreenMode();
    public void exitFullscreenMode();
}
