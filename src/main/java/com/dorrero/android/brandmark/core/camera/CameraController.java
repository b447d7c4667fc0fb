/*
 * Runs one camera that does not face the front through the camera2 API and streams its preview
 * into a caller-supplied GL texture. configure picks the first such camera that has a usable
 * preview size, a flash and an active sensor array, and derives a sensor crop region from either a
 * fixed crop size or a zoom factor. openCamera then starts a background handler thread and asks
 * for that camera. Its onOpened callback builds a SurfaceTexture on the texture id, creates a
 * single-output capture session and starts a repeating request. Every capture result feeds the
 * auto-focus state handling, which tracks whether focus has settled and starts a new AF trigger
 * after requestCapture sets its flag. Status goes out as numeric EngineEvent codes to the optional
 * callback, and closeCamera tears everything down in a fixed order.
 */
package com.dorrero.android.brandmark.core.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.dorrero.android.brandmark.core.EngineThread;
import com.dorrero.android.brandmark.core.EngineEvent;
import com.dorrero.android.brandmark.Listener;

import java.util.ArrayList;
import java.util.Collections;

public class CameraController {

  private Listener<EngineEvent> callback;

  /**
   * Single shared controller; getInstance creates it on first use and later calls return it
   * unchanged.
   */
  private static CameraController instance;

  private CaptureRequest previewRequest;

  private final Context context;

  private boolean locked = false;

  /**
   * Crop in active-array pixel coordinates, computed in selectCamera and applied as
   * SCALER_CROP_REGION when the preview request is built.
   */
  private Rect cropRegion;

  /**
   * Receives SurfaceTexture frame-available events, but only after the capture session has started
   * its repeating request.
   */
  private EngineThread frameListener;

  /**
   * Handler on backgroundThread; camera open, session, and capture callbacks all run on it, and it
   * is null until startBackgroundThread runs.
   */
  private Handler backgroundHandler;

  private Size previewSize;

  /**
   * Maximum digital zoom of the selected camera, falling back to 5 when the characteristic is
   * missing or zero.
   */
  private Float maxZoom = new Float(0);

  private boolean manualFocus = false;

  private CameraCaptureSession captureSession;

  private SurfaceTexture surfaceTexture;

  private Surface previewSurface;

  private Float zoomLevel = new Float(0);

  private HandlerThread backgroundThread;

  private Rect sensorArraySize;

  /**
   * Template used by createCaptureRequest in startPreview; setTemplateType accepts only preview,
   * record and still capture.
   */
  private int templateType = CameraDevice.TEMPLATE_RECORD;

  private CameraDevice cameraDevice;

  private String cameraId;

  private final int maxWidth = 1920;

  private final int maxHeight = 1080;

  private final int targetFps = 30;
  /**
   * Upper bound of the percentage zoom accepted by computeZoomCrop; values above it produce an
   * empty crop.
   */
  private final int maxZoomPercent = 100;
  /**
   * When true, nextAfMode advances through afModeSequence on each call; when false it keeps
   * returning the current entry.
   */
  private boolean cycleAfMode = false;

  /**
   * Set once selectCamera accepts a camera. configure returns early while it is set, openCamera
   * refuses to run without it, and closeCamera does not clear it.
   */
  private boolean configured;

  private boolean focusLocked = false;

  /**
   * True after a terminal AF state or clearFrames; false while scanning or right after a new
   * trigger. It is read through isFocusSettled.
   */
  private boolean focusSettled = false;

  /**
   * GL texture name from openCamera; startPreview wraps it in a new SurfaceTexture.
   */
  private int textureId;

  /**
   * Set by requestCapture and consumed by the next capture result that reaches handleAfState.
   */
  private boolean captureRequested = false;
  /**
   * Becomes true only inside onConfigured after the repeating request starts. It gates
   * triggerAutoFocus and the early return in selectCamera.
   */
  private boolean previewing;
  private boolean paused = false;

  private CaptureRequest.Builder requestBuilder;
  private int frameCount = 0;
  private int stableFrames = 0;
  private final int settleTimeoutMs = 200;
  private final int maxRetries = 5;
  private int afModeIndex = 0;
  /**
   * Five AUTO entries followed by CONTINUOUS_PICTURE. With cycling on, indices 0 to 4 give AUTO,
   * index 5 gives continuous picture, and the index then wraps to 0.
   */
  int[] afModeSequence = {
    CaptureRequest.CONTROL_AF_MODE_AUTO,
    CaptureRequest.CONTROL_AF_MODE_AUTO,
    CaptureRequest.CONTROL_AF_MODE_AUTO,
    CaptureRequest.CONTROL_AF_MODE_AUTO,
    CaptureRequest.CONTROL_AF_MODE_AUTO,
    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
  };

  private final int retryDelayMs = 500;
  private Float minFocusDistance;
  private boolean torchSupported = false;
  private boolean flashAvailable;
  /**
   * Torch by default. enableFlash and disableFlash change only this field, so the camera sees the
   * new value when a request is next built from it.
   */
  private Integer flashMode = CaptureRequest.FLASH_MODE_TORCH;
  private int sensorOrientation = 0;
  private boolean closing = false;
  private Integer hardwareLevel;
  private int afTriggerCount = 0;
  private int aeTriggerCount = 0;
  private boolean hasFocusCapability;
  private int afModes[];
  private int stabilizationModes[];
  private Float focusDistance;
  private int awbCount = 0;
  private boolean continuousAf = false;
  private ArrayList<Integer> frameHistory = new ArrayList<Integer>();
  private boolean readyState = true;
  /**
   * When both cropWidth and cropHeight are positive, selectCamera uses a fixed centred crop
   * instead of a zoom-derived one. Both must be set before configure.
   */
  private int cropWidth = 0;
  private int cropHeight = 0;
  private int captureCount = 0;

  /**
   * Private so that instances come only from getInstance.
   */
  private CameraController(Context context) {
    this.context = context;
  }

  /**
   * The context given on the first call is the one kept; context arguments on later calls are not
   * used.
   */
  public static CameraController getInstance(Context context) {
    if (instance == null) {
      instance = new CameraController(context);
    }
    return instance;
  }

  /**
   * Scans the camera ids in the order CameraManager lists them and accepts the first camera that
   * passes every check. Fields such as previewSize and maxZoom are written while each candidate is
   * examined. It returns false with no status when no camera qualifies.
   */
  private boolean selectCamera(int width, int height, int fps, float zoomFactor) {
    if (previewing) {
      // Already running
      reportStatus(302);
      return true;
    }
    try {
      CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      if (cameraManager == null) {
        // Camera subsystem is not available
        reportStatus(301);
        return false;
      }
      // The loop variable shadows the cameraId field, which is assigned only once a camera is
      // accepted.
      for (String cameraId : cameraManager.getCameraIdList()) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

        // We don't use a front facing camera
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
          continue;
        }
        StreamConfigurationMap map = characteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        );
        if (map == null) {
          continue;
        }

        // Pick a preview size for the requested dimensions
        previewSize =
            CameraSizes.choosePreviewSize(
                map.getOutputSizes(SurfaceTexture.class),
                width,
                height
            );

        // CameraSizes.choosePreviewSize returning null means none of this camera's SurfaceTexture
        // sizes suit the request, so the next camera is tried.
        if (previewSize == null) {
          // No preview size for this camera
          continue;
        }

        // Check for flash availability (needed for a torch)
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (available == null || !available) {
          // Flash presence is required to torch
          continue;
        }
        flashAvailable = true;
        torchSupported = true;

        // Support zoom to allow for cropping
        maxZoom =
            characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom == null || maxZoom == 0.0f) {
          maxZoom = 5.0f;
        }

        // Retrieve the sensor size
        sensorArraySize =
            characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorArraySize == null) {
          continue;
        }

        // A fixed crop size is centered on the sensor
        if (cropWidth > 0 && cropHeight > 0) {
          // Centred fixed crop. For a 4000x3000 array and a 1920x1080 crop, left is 1040 and top
          // is 960, giving right 2960 and bottom 2040. The max and min calls keep the rectangle
          // inside the array when the crop is larger than the sensor.
          int left = Math.max((sensorArraySize.width() - cropWidth) / 2, 0);
          int top = Math.max((sensorArraySize.height() - cropHeight) / 2, 0);

          int right = Math.min(cropWidth + left, sensorArraySize.width());
          int bottom = Math.min(cropHeight + top, sensorArraySize.height());

          cropRegion = new Rect(left, top, right, bottom);
        } else if (zoomFactor < 5.0f) {
          int cropWidthLL = (int) (sensorArraySize.width() / maxZoom);
          int cropHeightLL = (int) (sensorArraySize.height() / maxZoom);

          int maxDeltaW = sensorArraySize.width() - cropWidthLL;
          int maxDeltaH = sensorArraySize.height() - cropHeightLL;

          float zoomFactorX = zoomFactor / 10f;

          int left = (maxDeltaW / 100) * (int) (zoomFactorX);
          int top = (maxDeltaH / 100) * (int) (zoomFactorX);

          // Subtracting the low two bits rounds down to a multiple of 4, so 1043 becomes 1040.
          left = left - (left & 3);
          top = top - (top & 3);

          int right = sensorArraySize.width() - left;
          int bottom = sensorArraySize.height() - top;

          cropRegion = new Rect(left, top, right, bottom);

          // Reduce the zoom until the scaled preview fits into the sensor area
          float lzoom = zoomFactor;
          // Steps the zoom down by 0.1 until previewSize scaled by it fits the array. With a
          // 4000x3000 array, a 1920x1080 preview and zoom 2.5, the widths 4800, 4608, 4416, 4224
          // and 4032 fail, and about 2.0 passes at 3840x2160.
          while (
            !fitsAspect(
                sensorArraySize.width(),
                sensorArraySize.height(),
                previewSize.getWidth(),
                previewSize.getHeight(),
                lzoom
            ) &&
            lzoom > 0.0f
          ) {
            lzoom = (float) (lzoom - 0.1);
          }
          // Centres the scaled preview on the array. Continuing the example, safeLeft is 80,
          // safeTop is 420, safeRight is 3920 and safeBottom is 2580, and this rectangle replaces
          // the one built above.
          int safeLeft = Math.max((int) ((sensorArraySize.width() - previewSize.getWidth() * lzoom) / 2.0f), 0);
          int safeTop = Math.max((int) ((sensorArraySize.height() - previewSize.getHeight() * lzoom) / 2.0f), 0);
          int safeRight = Math.min((int) (safeLeft + previewSize.getWidth() * lzoom), sensorArraySize.width());
          int safeBottom = Math.min((int) (safeTop + previewSize.getHeight() * lzoom), sensorArraySize.height());

          cropRegion = new Rect(safeLeft, safeTop, safeRight, safeBottom);
        } else {
          // Zoom factors of 5 and above are truncated and used as a 0 to 100 percentage by
          // computeZoomCrop.
          cropRegion = computeZoomCrop((int) zoomFactor);
        }
        // computeZoomCrop returns an empty Rect for percentages above 100 or missing sensor data,
        // so such a camera is skipped.
        if (cropRegion.width() == 0 || cropRegion.height() == 0) {
          // we could not determine the crop region, drop this camera
          continue;
        }

        // determine the hardware level
        hardwareLevel =
            characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // check for focus capabilities and set it
        int[] caps =
            characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (caps != null) {
          // Manual-sensor capability is taken as focus control, and the minimum focus distance is
          // read only in that case.
          hasFocusCapability =
              containsInt(caps, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
          if (hasFocusCapability) {
            minFocusDistance =
                characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
          }
        }
        caps = characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        caps = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        stabilizationModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          caps = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES);
        }
        caps = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        caps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        // Accepting a camera records its id for openCamera and marks the controller as configured.
        this.cameraId = cameraId;
        this.configured = true;
        return true;
      }
    } catch (CameraAccessException | NullPointerException e) {
      // Camera not accessible
      reportStatus(301);
      return false;
    }
    // Reached only when every camera was skipped; unlike the exception path, no status is
    // reported.
    return false;
  }

  /**
   * Helper to judge if the size of the crop region is big enough to use it for the image analysis without sacrificing resolution.
   */
  private boolean fitsAspect(int sensorWidth, int sensorHeight, int bufferWidth, int bufferHeight, float zoom) {
    // Both ratios reach 1 only when the scaled buffer is no larger than the sensor on either axis.
    // For example, 1920 times 2.0 is 3840, which against a 4000-wide sensor gives a ratio of about
    // 1.04. A zoom of 0 makes the division yield infinity, which passes.
    float scaledWidth = bufferWidth * zoom;
    float scaledHeight = bufferHeight * zoom;

    float widthRatio = sensorWidth / scaledWidth;
    float heightRatio = sensorHeight / scaledHeight;

    return widthRatio >= 1.0f && heightRatio >= 1.0f;
  }

  /**
   * Check if the given array of integers contains a specific integer
   */
  private boolean containsInt(int[] values, int value) {
    // Linear scan; callers check the array for null before calling.
    for (int current : values) {
      if (current == value) return true;
    }
    return false;
  }

  /**
   * Events are dropped when no callback is set. The callback runs on the calling thread, which for
   * session callbacks is the background handler thread.
   */
  private void reportStatus(int status) {
    if (callback != null) {
      callback.onEvent(new EngineEvent(status, null));
    }
  }

  /**
   * Read only by selectCamera, so it takes effect only before configure succeeds.
   */
  public void setCropWidth(int cropWidth) {
    this.cropWidth = cropWidth;
  }

  public void setCropHeight(int cropHeight) {
    this.cropHeight = cropHeight;
  }

  public void setCallback(Listener<EngineEvent> callback) {
    this.callback = callback;
  }

  /**
   * Interpolates between the full array at 0 and array divided by maxZoom at 100. For a 4000x3000
   * array with maxZoom 4 and zoom 50, cropW is 1000 + 30*50 = 2500 and cropH is 750 + 22.5*50 =
   * 1875. This gives the rectangle 750, 562, 3250, 2437.
   */
  private Rect computeZoomCrop(int zoom) {
    Rect result = new Rect();

    if (zoom >= 0 && zoom <= maxZoomPercent && maxZoom != null && sensorArraySize != null && sensorArraySize.height() > 0 && sensorArraySize.width() > 0) {
      float maxZ = (maxZoom != null ? maxZoom : 5.0f);
      // Clamping to 1 keeps the smallest crop from exceeding the sensor when the reported maximum
      // zoom is below 1.
      maxZ = Math.max(maxZ, 1.0f); // minimum zoom factor of 1
      int maxCropW = (int) (sensorArraySize.width() / maxZ);
      int maxCropH = (int) (sensorArraySize.height() / maxZ);
      float stepX = (sensorArraySize.width() - maxCropW) / 100.0f;
      float stepY = (sensorArraySize.height() - maxCropH) / 100.0f;
      int cropW = maxCropW + (int) (stepX * (maxZoomPercent - zoom));
      int cropH = maxCropH + (int) (stepY * (maxZoomPercent - zoom));

      result.left = Math.max((sensorArraySize.width() - cropW) / 2, 0);
      result.top = Math.max((sensorArraySize.height() - cropH) / 2, 0);
      result.right = Math.min(result.left + cropW, sensorArraySize.width());
      result.bottom = Math.min(result.top + cropH, sensorArraySize.height());
    }

    return result;
  }

  /**
   * Called on the background thread for every partial and total result. focusLocked here means a
   * scan was seen and its trigger has not yet been cleared. States not listed, including the -1
   * used for a missing state, leave the flags unchanged.
   */
  private void handleAfState(int afState) {
    switch (afState) {
      case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
      case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN: {
        focusLocked = true;
        focusSettled = false;
        break;
      }
      case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
      case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
      case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
      case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED: {
        // The trigger is cleared once per scan, on the first terminal state that follows it, by
        // sending an IDLE repeating request.
        if (focusLocked) {
          focusLocked = false;
          cancelAfTrigger();
        }
        focusSettled = true;
        break;
      }
    }

    // A capture was requested: restart the focus trigger
    if (captureRequested) {
      // A pending trigger is cleared first; otherwise focusLocked is set so that the next terminal
      // state clears the trigger started just below.
      if (focusLocked) {
        cancelAfTrigger();
      } else {
        focusLocked = true;
      }
      captureRequested = false;
      focusSettled = false;
      triggerAutoFocus();
    }
  }

  /**
   * Shuts down the camera and resets properties.
   */
  private boolean closeCamera() {
    try {
      if (surfaceTexture != null) {
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
        surfaceTexture = null;
      }
      if (captureSession != null) {
        captureSession.close();
        captureSession = null;
      }
      if (previewSurface != null) {
        previewSurface.release();
        previewSurface = null;
      }
      if (requestBuilder != null) {
        requestBuilder = null;
      }
      if (cameraDevice != null) {
        cameraDevice.close();
        cameraDevice = null;
      }
      readyState = clearFrames();
      stopBackgroundThread();
    } catch (RuntimeException e) {
      reportStatus(301);
    }
    previewing = false;
    return true;
  }

  /**
   * Set the hint that will trigger auto-focus. Depending on the current mode it will invoke a capture request or change
   * the focus distance.
   *
   * @see CaptureRequest#CONTROL_AF_TRIGGER
   */
  private void triggerAutoFocus() {
    int event;
    // Without a running preview there is no session or builder to use, so only a status is
    // reported.
    if (!previewing) {
      // Not ready
      event = 303;
    } else if (manualFocus) {
      // Manual focus turns AF off and drives the lens to focusDistance, replacing the repeating
      // request instead of sending a one-shot capture.
      requestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          CaptureRequest.CONTROL_AF_MODE_OFF
      );
      requestBuilder.set(
          CaptureRequest.LENS_FOCUS_DISTANCE,
          focusDistance
      );
      try {
        captureSession.setRepeatingRequest(
            requestBuilder.build(),
            captureCallback,
            backgroundHandler
        );
      } catch (CameraAccessException e) {

        reportStatus(305);
        return;
      }
      event = 204;
    } else {
      // These settings are written into the shared builder, so they also carry into every later
      // request built from it, including the one cancelAfTrigger installs.
      requestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          nextAfMode()
      );
      requestBuilder.set(
          CaptureRequest.CONTROL_AE_MODE,
          CaptureRequest.CONTROL_AE_MODE_ON
      );
      requestBuilder.set(
          CaptureRequest.FLASH_MODE,
          flashMode
      );
      requestBuilder.set(
          CaptureRequest.CONTROL_AF_TRIGGER,
          CaptureRequest.CONTROL_AF_TRIGGER_START
      );

      // Send request to trigger focus and wait for response on capture callback
      try {
        // One-shot capture carrying TRIGGER_START. Its results reach handleAfState, which clears
        // the trigger once a terminal state arrives.
        captureSession.capture(
            requestBuilder.build(),
            captureCallback,
            backgroundHandler
        );
      } catch (CameraAccessException e) {

        reportStatus(305);
        return;
      }
      event = 204;
    }
    reportStatus(event);
  }

  /**
   * Resets the frame bookkeeping and marks focus as settled. It always returns true.
   */
  private boolean clearFrames() {
    frameHistory.clear();
    focusSettled = true;
    stableFrames = 0;
    frameCount = 0;
    return true;
  }

  /**
   * Clears the auto focus request and continues preview.
   *
   * @see CaptureRequest#CONTROL_AF_TRIGGER
   */
  private void cancelAfTrigger() {
    // Nothing to do once closeCamera has dropped the builder or session.
    if (requestBuilder == null || captureSession == null) {
      return;
    }
    requestBuilder.set(
        CaptureRequest.CONTROL_AF_TRIGGER,
        CaptureRequest.CONTROL_AF_TRIGGER_IDLE
    );
    try {
      // Reinstalls the repeating request from the builder's current settings, so preview continues
      // with whatever AF mode and flash were last set.
      captureSession.setRepeatingRequest(
          requestBuilder.build(),
          captureCallback,
          backgroundHandler
      );
    } catch (CameraAccessException e) {

      reportStatus(305);
    }
  }

  private int nextAfMode() {
    // Returns the current entry before advancing. At index 5 it returns CONTINUOUS_PICTURE, and
    // the index becomes 6, which equals the length and wraps to 0.
    int mode = afModeSequence[afModeIndex];
    if (cycleAfMode) {
      afModeIndex++;
      afModeIndex = afModeIndex == afModeSequence.length ? 0 : afModeIndex;
    }
    return mode;
  }

  /**
   * Applies all properties of the auto focus, exposure state, flash and zoom to the current request and builds the
   * preview request.
   *
   * @see CaptureRequest#CONTROL_MODE
   * @see CaptureRequest#CONTROL_AE_MODE
   * @see CaptureRequest#SCALER_CROP_REGION
   */
  private void buildPreviewRequest() {
    // general properties
    requestBuilder.set(
        CaptureRequest.CONTROL_MODE,
        CaptureRequest.CONTROL_MODE_AUTO
    );
    requestBuilder.set(
        CaptureRequest.CONTROL_AE_MODE,
        CaptureRequest.CONTROL_AE_MODE_ON
    );
    requestBuilder.set(
        CaptureRequest.CONTROL_AWB_MODE,
        CaptureRequest.CONTROL_AWB_MODE_AUTO
    );

    // Focus settings
    if (manualFocus) {
      requestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          CaptureRequest.CONTROL_AF_MODE_OFF
      );
      requestBuilder.set(
          CaptureRequest.LENS_FOCUS_DISTANCE,
          focusDistance
      );
    } else {
      // Resetting the index makes each new preview start at the first entry of the sequence.
      afModeIndex = 0;
      requestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          nextAfMode()
      );
    }
    // When continuousAf is set, the AF mode is forced to AUTO, overriding whichever branch ran
    // above.
    if (continuousAf) {
      requestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          CaptureRequest.CONTROL_AF_MODE_AUTO
      );
    }

    // flash mode as currently selected (torch by default)
    requestBuilder.set(
        CaptureRequest.FLASH_MODE,
        flashMode
    );

    // Zooming and cropping is set according to initial configuration
    requestBuilder.set(
        CaptureRequest.SCALER_CROP_REGION,
        cropRegion
    );

    // previewRequest is a snapshot; later changes to the builder do not alter it. This must run
    // after startPreview has created the builder.
    previewRequest = requestBuilder.build();
  }

  /**
   * Runs from onOpened on the background thread. Any earlier texture is released first, so each
   * open gets a fresh SurfaceTexture bound to the current textureId.
   */
  private void startPreview() {
    try {
      if (surfaceTexture != null) {
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
        surfaceTexture = null;
      }

      surfaceTexture = new SurfaceTexture(textureId); // carries valid texture id

      // The buffer size sets the resolution the camera writes into the texture, using the size
      // chosen in selectCamera.
      surfaceTexture.setDefaultBufferSize(
          previewSize.getWidth(),
          previewSize.getHeight()
      );

      previewSurface = new Surface(surfaceTexture);
      Surface target = previewSurface;
      // Set up Surface for the camera preview
      requestBuilder = cameraDevice.createCaptureRequest(templateType);
      requestBuilder.addTarget(target);

      // Here, we create a CameraCaptureSession for camera preview.
      cameraDevice
          .createCaptureSession(
              Collections.singletonList(target),
              new CameraCaptureSession.StateCallback() {

                // This callback runs on the background handler's thread.
                @Override
                public void onConfigured(CameraCaptureSession session) {

                  // The device may have been closed by onDisconnected or onError before
                  // configuration finished, in which case the session is ignored.
                  if (cameraDevice == null) {

                    return;
                  }

                  captureSession = session;
                  try {
                    buildPreviewRequest();

                    // Finally, we start displaying the camera preview.
                    captureSession.setRepeatingRequest(
                        previewRequest,
                        captureCallback,
                        backgroundHandler
                    );

                    // Frames are forwarded only after the repeating request started successfully,
                    // so the listener does not fire for a session that failed to start.
                    surfaceTexture.setOnFrameAvailableListener(frameListener);

                    previewing = true;

                  } catch (CameraAccessException e) {

                    reportStatus(305);
                  }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                  reportStatus(305);
                }
              },
              backgroundHandler
          );
    } catch (CameraAccessException e) {

      reportStatus(305);
    }
  }

  /**
   * Passes the auto focus state of each capture result on.
   *
   * @see CaptureResult#CONTROL_AF_STATE
   */
  private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

    private void handleResult(CaptureResult result) {

      try {
        // A missing AF state maps to -1, so handleAfState changes no focus flags but still handles
        // a pending capture request.
        Integer afState = CaptureResult.CONTROL_AF_STATE != null ? result.get(CaptureResult.CONTROL_AF_STATE) : -1;
        handleAfState(afState == null ? -1 : afState);
      } catch (NullPointerException e) {
        // Ignore results without a readable auto focus state
      }
    }

    private void handleFailure(CaptureFailure failure) {
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
        CaptureResult partialResult)
    {
      // Partial results also drive AF handling, so one frame's state can be processed twice, once
      // from the partial result and once from the total result.
      handleResult(partialResult);
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
        CaptureFailure failure)
    {
      // A failed capture changes no state; the AF flags wait for the next result.
      handleFailure(failure);
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
        TotalCaptureResult result)
    {
      handleResult(result);
    }
  };

  /**
   * The {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its state.
   */
  private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

    @Override
    public void onOpened(CameraDevice current) {
      // The device must be stored before startPreview, which creates its request and session from
      // it.
      cameraDevice = current;
      startPreview();
    }

    @Override
    public void onDisconnected(CameraDevice current) {
      // Only the device is closed here; the session, surface and texture stay until closeCamera,
      // and no status is reported.
      current.close();
      cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice cam, int error) {
      cam.close();
      cameraDevice = null;
    }
  };

  /**
   * Changes only flashMode; the running preview picks it up when a request is next built from the
   * builder.
   */
  public void setTorchEnabled(boolean enabled) {
    if (enabled) {
      enableFlash();
    } else {
      disableFlash();
    }
  }

  /**
   * Returns -1 until selectCamera has chosen a preview size.
   */
  public int getPreviewWidth() {
    if (previewSize != null) {
      return previewSize.getWidth();
    } else {
      return -1;
    }
  }

  public int getPreviewHeight() {
    if (previewSize != null) {
      return previewSize.getHeight();
    } else {
      return -1;
    }
  }

  /**
   * Other values, and the value already in use, are ignored. The template applies to the builder
   * created at the next startPreview.
   */
  public void setTemplateType(int type) {
    if (type != templateType && (
        type == CameraDevice.TEMPLATE_PREVIEW ||
            type == CameraDevice.TEMPLATE_RECORD ||
            type == CameraDevice.TEMPLATE_STILL_CAPTURE
    )) {
      templateType = type;
    }
  }

  /**
   * Latches the newest camera frame into the GL texture. SurfaceTexture requires this call on a
   * thread whose GL context owns that texture.
   */
  public boolean updateTexture() {
    if (surfaceTexture != null) {
      surfaceTexture.updateTexImage();
      return true;
    }
    return false;
  }

  /**
   * The requested size is only a target for choosing a preview size; the chosen one is reported by
   * getPreviewWidth and getPreviewHeight. A zoom of zero or less is rejected before the size is
   * checked.
   */
  public boolean configure(Size previewSize, float zoomFactor, int templateType) {
    if (configured) {
      // Already configured
      reportStatus(302);
      return true;
    }
    int event;
    if (zoomFactor <= 0) {
      // invalid value
      event = 306;
    } else if (previewSize.getHeight() > 0 && previewSize.getWidth() > 0) {
      setTemplateType(templateType);
      return selectCamera(
          previewSize.getWidth(),
          previewSize.getHeight(),
          targetFps,
          zoomFactor
      );
    } else {
      event = 307;
    }
    reportStatus(event);
    return false;
  }

  /**
   * Only the open request is made here; the device opens asynchronously and startPreview runs from
   * onOpened. The success status therefore means the request was accepted, not that preview is
   * running.
   */
  public boolean openCamera(EngineThread listener, int textureId) {
    if (!configured) {
      reportStatus(303);
      return false;
    }
    if (textureId < 0) {
      reportStatus(304);
      return false;
    }

    if (listener != null) {
      this.frameListener = listener;
      this.textureId = textureId; // this texture id has to be valid and provided by the renderer

      // The handler must exist before openCamera, because the device callbacks are posted to it.
      startBackgroundThread();

      CameraManager manager =
          (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

      try {
        manager.openCamera(
            cameraId,
            deviceStateCallback,
            backgroundHandler
        );
      } catch (CameraAccessException | SecurityException | IllegalArgumentException | NullPointerException e) {
        reportStatus(301);
        return false;
      }
    } else {
      reportStatus(308);
      return false;
    }

    reportStatus(202);
    return true;
  }

  public boolean isFocusSettled() {
    return focusSettled;
  }

  /**
   * Only sets a flag; the new AF trigger is started from the next capture result, so nothing
   * happens until preview is delivering results.
   */
  public void requestCapture() {
    captureRequested = true;
    frameCount++;
  }

  /**
   * Same teardown as shutdown, but it also reports a status, which always happens because
   * closeCamera returns true.
   */
  public void stopPreview() {
    if (closeCamera()) {
      reportStatus(203);
    }
  }

  public boolean shutdown() {
    return closeCamera();
  }

  /**
   * Does nothing when the thread already exists, so repeated opens reuse it.
   */
  private void startBackgroundThread() {
    if (backgroundThread == null) {
      backgroundThread = new HandlerThread("CameraBackground");
      backgroundThread.start();
      backgroundHandler = new Handler(backgroundThread.getLooper());
    }
  }

  private void stopBackgroundThread() {
    if (backgroundThread != null) {
      // quit drops pending messages, and join waits for the looper to end. The references are
      // cleared only when the join completes without interruption.
      backgroundThread.quit();
      try {
        backgroundThread.join();
        backgroundThread = null;
        backgroundHandler = null;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public void enableFlash() {
    flashMode = CaptureRequest.FLASH_MODE_TORCH;
  }

  public void disableFlash() {
    flashMode = CaptureRequest.FLASH_MODE_OFF;
  }

  public void setCycleAfMode(boolean mode) {
    cycleAfMode = mode;
  }

  /**
   * Stops frame notifications to the EngineThread while the camera keeps filling the texture.
   */
  public void clearFrameListener() {
    if (surfaceTexture != null) {
      surfaceTexture.setOnFrameAvailableListener(null);
    }
  }

}
