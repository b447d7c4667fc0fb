// A plain stand-in for the maker's GL preview renderer, which is not rebuilt: it draws nothing and
// answers from what it is handed (the surface, the screen, the decoder's start result).
package com.dorrero.android.brandmark.core.video.display;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dorrero.android.brandmark.Listener;
import com.dorrero.android.brandmark.core.EngineEvent;

/**
 * Keeps the display state that callers read back after preparing a surface: the crop size, an
 * orientation taken from the screen rotation, and whether a non-negative decoder result has been
 * applied. It is one shared instance per process, so every caller sees the same state until
 * release().
 */
public class DisplayController {
    private static DisplayController instance;
    private final Context context;
    private SurfaceHolder holder;
    private int orientation = 0;
    private int cropX = 0;
    private int cropY = 0;
    /**
     * -1 means no decoder result yet; release() sets it back.
     */
    private int decoderResult = -1;

    private DisplayController(Context context) {
        this.context = context;
    }

    /**
     * Created on the first call and never replaced, so the context passed first is kept and later
     * contexts are ignored.
     */
    public static DisplayController getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayController(context);
        }
        return instance;
    }

    // Nothing is drawn, so the listener, zoom and mode have nothing to act on.
    public void setListener(Listener<EngineEvent> listener) {
    }

    /**
     * The crop is the surface's frame, or the whole screen when the surface reports none (as under
     * Robolectric). The orientation is the screen's rotation in degrees; it also serves as the
     * camera's texture id. The drawable, fullscreen flag and blur radius are for drawing.
     */
    public boolean prepareDisplay(SurfaceHolder holder, int previewDrawable, boolean fullscreen, float blurRadius) {
        // A null holder changes nothing and reports failure, so any earlier state stays.
        if (holder == null) {
            return false;
        }
        Rect frame = holder.getSurfaceFrame();
        // An empty frame on a 1080x1920 screen gives cropX 1080 and cropY 1920.
        if (frame == null || frame.isEmpty()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            frame = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        this.cropX = frame.width();
        this.cropY = frame.height();
        // getRotation gives 0 to 3 quarter turns, so the orientation is 0, 90, 180 or 270.
        this.orientation = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        this.holder = holder;
        return true;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    // A started decoder (a result >= 0) configures the prepared display.
    public void applyResult(int decoderResult) {
        this.decoderResult = decoderResult;
    }

    public boolean isConfigured() {
        // Both conditions are needed: a result applied before prepareDisplay counts only once a
        // holder is set.
        return holder != null && decoderResult >= 0;
    }

    public boolean isPrepared() {
        return holder != null;
    }

    public void setZoom(float zoom) {
    }

    public void setMode(int mode) {
    }

    public void release() {
        // Crop and orientation are kept; only the prepared and configured states reset.
        holder = null;
        decoderResult = -1;
    }
}
