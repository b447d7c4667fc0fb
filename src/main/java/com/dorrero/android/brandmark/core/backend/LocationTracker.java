/*
 * Defines the callback trackers use to report each new location together with the previous one and
 * their times.
 */
package com.dorrero.android.brandmark.core.backend;

import android.location.Location;

public interface LocationTracker {

    public interface Listener {
        public void onLocationUpdated(Location previousLocation, long previousUpdateTime,
                                      Location newLocation, long newUpdateTime);
    }

}
