/*
 * A single-method callback through which the controller delivers its events.
 */
package com.dorrero.android.brandmark;

public interface Listener<INFO> {
    void onEvent(INFO event);
}
