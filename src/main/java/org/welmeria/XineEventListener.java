/*
 * Callback contract through which XineController forwards each xine event type to application
 * code.
 */
package org.welmeria;

public interface XineEventListener {
    public void handleXineEvent(int xineEventType, byte[]xineEvent);
}
