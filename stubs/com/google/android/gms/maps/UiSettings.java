/*
 * Stand-in for the Google Maps Android API's UiSettings: it keeps the flags it is given.
 */
package com.google.android.gms.maps;

/**
 * The flags are only stored and change no behaviour, unlike the real settings.
 */
public class UiSettings {
    private boolean rotateGestures = true, compass = true, scrollGestures = true, tiltGestures = true,
            zoomControls = true, zoomGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
