/*
 * Picks a camera preview size from the offered choices: the narrowest one that covers the
 * requested width and height and has exactly their aspect ratio.
 */
package com.dorrero.android.brandmark.core.camera;

import android.util.Size;

public class CameraSizes {

  /**
   * The smallest choice with the requested aspect that is at least width x height, or null.
   */
  public static Size choosePreviewSize(Size[] choices, int width, int height) {
    Size best = null;
    if (choices != null) {
      for (Size size : choices) {
        // Cross-multiplying in long compares the ratios without division or int overflow:
        // 1920x1080 against a request of 1280x720 gives 1920*720 == 1080*1280, both 1382400.
        if (size.getWidth() >= width && size.getHeight() >= height
            && (long) size.getWidth() * height == (long) size.getHeight() * width
            && (best == null || size.getWidth() < best.getWidth())) {
          best = size;
        }
      }
    }
    return best;
  }
}
