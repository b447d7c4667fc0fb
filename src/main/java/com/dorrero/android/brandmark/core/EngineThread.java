/*
 * Runs a single looper thread that ties together a session manager, a camera, a display and a
 * native engine. Messages posted to its handler are turned by translateMessage into EngineEvent
 * objects and fed to one dispatcher listener. The constructor also installs that listener as the
 * callback of all four components, so client requests and component events go through the same
 * switch. Replies go back to the client as Messages on clientHandler, and are dropped while no
 * client handler is set. The expected order is prepareSurface (event 0), then activate (event -4);
 * after that each camera frame posts message 210, which runs processFrame and handleCode until
 * suspendEngine or shutdown stops it. Callers must start the thread and call awaitReady before
 * getMessageHandler returns a usable handler.
 */
package com.dorrero.android.brandmark.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.dorrero.android.brandmark.Listener;
import com.dorrero.android.brandmark.core.backend.SessionManager;
import com.dorrero.android.brandmark.core.video.display.DisplayController;
import com.dorrero.android.brandmark.core.camera.CameraController;
import com.dorrero.android.brandmark.core.lowlevel.BrandmarkEngine;

import java.lang.ref.WeakReference;

public class EngineThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Created lazily by getInstance; the Context given on the first call is the one kept.
     */
    private static EngineThread instance;
    private final Context context;
    /**
     * Guards ready; awaitReady waits on this monitor until run has created messageHandler.
     */
    private Object lock = new Object();
    private boolean ready = false;
    /**
     * Target of every reply; each post helper returns without sending while this is null.
     */
    private Handler clientHandler;
    private MessageHandler messageHandler;
    private boolean surfaceReady = false;
    private SessionManager session;
    private DisplayController display;
    private CameraController camera;
    private BrandmarkEngine nativeBridge;
    /**
     * Static so that the static translateMessage can reach it; it is replaced whenever the
     * constructor runs initDispatcher.
     */
    private static Listener<EngineEvent> dispatcher;

    /**
     * While true, processFrame drops frames; it is set from handleCode's result and by
     * suspendEngine and shutdown, and cleared by activate.
     */
    private boolean busy = false;
    private int attempts = 0;
    /**
     * Counts consecutive occurrences of codes -10, -5 and -8 in handleCode; each is zeroed when
     * its threshold fires, after a successful prepareSurface, and in resetCounters.
     */
    private int errorStreak10 = 0;
    private int errorStreak5 = 0;
    private int errorStreak8 = 0;
    private int reserved = 0;
    /**
     * resetCounters sets shouldRetry once attempts reaches this; after prepareSurface zeroes
     * attempts, the first call gives 1 (false) and the second gives 2 (true).
     */
    private int maxAttempts = 2;
    private boolean shouldRetry = false;
    private boolean active = false;
    private boolean enabled = true;
    /**
     * Last unrecognised status code that was posted, so the default case in handleCode reports a
     * code only when it changes; prepareSurface resets it to 0.
     */
    private int lastStatus = 0;
    private boolean paused = false;
    /**
     * Chosen by event 627 and passed to session.setStringTable when prepareSurface starts the
     * native engine.
     */
    private String currentValue = null;
    private boolean resumePending = false;

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static EngineThread getInstance(Context context) {
        if (instance == null) {
            instance = new EngineThread(context);
        }
        return instance;
    }

    private EngineThread(Context context) {
        this.context = context;
        this.session = SessionManager.getInstance(context);
        this.display = DisplayController.getInstance(context);
        this.camera = CameraController.getInstance(context);
        this.nativeBridge = BrandmarkEngine.getInstance();

        // Must run before the four listener calls below; on the first construction dispatcher is
        // still null, so they would otherwise receive null.
        initDispatcher();
        display.setListener(dispatcher);
        camera.setCallback(dispatcher);
        nativeBridge.setListener(dispatcher);
        session.setListener(dispatcher);
    }

    // Reacts to a native status code; the result becomes the new busy state.
    private Boolean handleCode(int code) {
        // Codes in this group end a scan: event 611 is dispatched at once, which suspends the
        // engine and reports the code, and returning true keeps busy set so no further frame is
        // processed.
        switch (code) {
            case -13:
            case -12:
            case -11:
            case -9:
            case -3:
            case 0:
            case 3:
            case 10:
                dispatcher.onEvent(new EngineEvent(611, Integer.valueOf(code)));
                return true;
            // -10 reaches the client only on its sixth consecutive occurrence: the counter goes
            // from 1 to 5 silently, then 6 > 5 posts 1104 with the code and resets it to 0.
            case -10:
                if (++this.errorStreak10 > 5) {
                    this.errorStreak10 = 0;
                    this.postMessage(1104, code);
                }
                return false;
            // -8 is reported on its eleventh consecutive occurrence, since the counter must exceed
            // 10.
            case -8:
                if (++this.errorStreak8 > 10) {
                    this.errorStreak8 = 0;
                    this.postMessage(1104, code);
                }
                return false;
            // These codes are posted every time they occur, and they clear the -8 streak.
            case -7:
            case -6:
            case 5:
            case 8:
                this.errorStreak8 = 0;
                this.postMessage(1104, code);
                return false;
            // -5 is reported on its thirty-first consecutive occurrence.
            case -5:
                if (++this.errorStreak5 > 30) {
                    this.errorStreak5 = 0;
                    this.postMessage(1104, -5);
                }
                return false;
            // Clears the camera frame listener, tells the client, and switches the display mode to
            // the session's schema version; it then reads a fresh status from the native engine
            // and returns the result of handling that code.
            case 4:
                this.camera.clearFrameListener();
                this.postMessage(1104, 4);
                this.display.setMode(this.session.getSchemaVersion());
                return this.handleCode(this.nativeBridge.getStatusCode());
            // Counts an attempt and requests a new capture; the client receives 5 here, not 6.
            case 6:
                this.resetCounters();
                this.postMessage(1104, 5);
                return false;
            case 9:
                return false;
            // Other codes are posted once per change: the sequence 2, 2, 2 posts a single 1104,
            // and a following 1 posts again.
            default:
                if (this.lastStatus != code) {
                    this.lastStatus = code;
                    this.postMessage(1104, code);
                }
                return false;
        }
    }

    /**
     * The code travels in arg1; arg2 is 0 and obj is not set.
     */
    private void postMessage(int msgType, int code) {
        if (this.clientHandler == null) {
            return;
        }

        this.clientHandler.sendMessage(clientHandler.obtainMessage(msgType, code, 0));
    }

    private void postBundle(int msgType, Bundle data) {
        if (this.clientHandler == null) {
            return;
        }

        // Message.obtain sets clientHandler as the target, and the bundle is attached with setData
        // rather than obj.
        Message msg = Message.obtain(clientHandler, msgType);
        msg.setData(data);
        clientHandler.sendMessage(msg);
    }

    private void postBundleArg(int msgType, Bundle data, int arg1) {
        if (this.clientHandler == null) {
            return;
        }

        Message msg = Message.obtain(clientHandler, msgType);
        msg.setData(data);
        msg.arg1 = arg1;
        clientHandler.sendMessage(msg);
    }

    /**
     * Only msgType reaches the client, as an empty message; the string argument is not read.
     */
    private void postSignal(int msgType, String code) {
        if (this.clientHandler == null) {
            return;
        }

        sendEmpty(msgType);
    }

    /**
     * Steps run in dependency order: camera crop and configuration come from the session, then the
     * display is prepared, then the native engine starts using the display orientation and crop
     * and the camera preview size. Any failure calls shutdown, which only posts 1101 because
     * surfaceReady is still false.
     */
    private void prepareSurface(SurfaceHolder holder, int previewDrawable, boolean fullscreen) {
        // A second prepare while already prepared repeats the 1103 reply without reconfiguring
        // anything.
        if (this.surfaceReady) {
            postSignal(1103,null);
            return;
        }

        // 1107 is the reply used whenever the session is not ready, here and for events 601, 609
        // and 610.
        if (!this.session.isReady()) {
            postSignal(1107,null);
            return;
        }

        this.camera.setCropWidth(this.session.getWidth());
        this.camera.setCropHeight(this.session.getHeight());

        if (!this.camera.configure(this.session.getSize(), this.session.getScale(), this.session.getCameraMode())) {
            shutdown();
            return;
        }

        if (!display.prepareDisplay(holder, previewDrawable, this.session.isFullscreenAllowed(fullscreen),
                this.session.getBlurRadius())) {
            shutdown();
            return;
        }

        // currentValue is handed to the session here, so an index chosen by event 627 affects only
        // later prepares. The preview height is passed before the width.
        if (!nativeBridge.start(this.session.getRunMode(),
                this.session.getModelStore(),
                this.session.getConfiguration(),
                this.session.getTemplateStore(),
                this.session.setStringTable(this.currentValue),
                this.session.getConfigId(),
                display.getOrientation(),
                display.getCropX(),
                display.getCropY(),
                camera.getPreviewHeight(),
                camera.getPreviewWidth(),
                this.session.getScale(),
                this.session.isFullscreenAllowed(fullscreen))) {
            // surfaceReady is still false, so shutdown would not release the prepared display.
            display.release();
            shutdown();
            return;
        }

        // The native decoder result configures the display; if the display still reports itself
        // unconfigured, the native scan started above is stopped as well before shutdown.
        display.applyResult(nativeBridge.getDecoderResult());
        if (!display.isConfigured()) {
            display.release();
            nativeBridge.stopScan();
            shutdown();
            return;
        }

        camera.setTorchEnabled(this.session.isTorch());
        camera.setCycleAfMode(this.session.isAdjustmentStrong());

        // The flag and counters change only after every step has succeeded, so a failed prepare
        // leaves them as they were.
        this.surfaceReady = true;
        this.lastStatus = 0;
        this.attempts = 0;
        this.errorStreak5 = 0;
        this.errorStreak10 = 0;
        this.errorStreak8 = 0;
        this.session.startLocationIfEnabled();
        postSignal(1103,null);
    }

    /**
     * Returns 5 for codes 100 to 199 and for -5, -6, -7 and -8, otherwise 0; for example 150 gives
     * 5, while 200 and -9 give 0. processFrame passes the value to display.setZoom.
     */
    private float priorityOf(int code) {
        return ((code >= 100 && code < 200) || code == -6 || code == -7 || code == -8 ||
                code == -5) ? 5 : 0;
    }

    /**
     * Maps handler message codes to dispatcher event types. Some keep their number, such as 617 or
     * 210; others are renumbered, so 1000 becomes 401 and 1002 becomes -4. Codes not listed are
     * dropped. Because it runs from the handler, every event raised this way is handled on the
     * engine thread.
     */
    private static void translateMessage(Message msg) {
        switch (msg.what) {
            case 617:
                dispatcher.onEvent(new EngineEvent(617, msg.obj));
                break;
            case 618:
                dispatcher.onEvent(new EngineEvent(618, msg.obj));
                break;
            case 619:
                dispatcher.onEvent(new EngineEvent(619, msg.obj));
                break;
            case 706:
                dispatcher.onEvent(new EngineEvent(706, null));
                break;
            case 707:
                dispatcher.onEvent(new EngineEvent(707, null));
                break;
            case 1000:
                dispatcher.onEvent(new EngineEvent(401, null));
                break;
            case 1001:
                // In message 1001, obj is the SurfaceHolder and arg1 the preview drawable. arg2 is
                // the fullscreen flag, set when greater than 0.
                dispatcher.onEvent(new EngineEvent(0, msg.obj, msg.arg1, msg.arg2));
                break;
            case 1002:
                dispatcher.onEvent(new EngineEvent(-4, null));
                break;
            case 1003:
                dispatcher.onEvent(new EngineEvent(-5, null));
                break;
            case 1004:
                dispatcher.onEvent(new EngineEvent(-1, null));
                break;
            case 1007:
                dispatcher.onEvent(new EngineEvent(610, null));
                break;
            case 1008:
                // Messages 1008 and 1019 carry a Bundle through getData rather than obj.
                dispatcher.onEvent(new EngineEvent(601, msg.getData()));
                break;
            case 1009:
                dispatcher.onEvent(new EngineEvent(609, null));
                break;
            case 1010:
                // arg1 is boxed as the payload, and the dispatcher unboxes it later with an int
                // cast.
                dispatcher.onEvent(new EngineEvent(613, Integer.valueOf(msg.arg1)));
                break;
            case 1011:
                dispatcher.onEvent(new EngineEvent(612, Integer.valueOf(msg.arg1)));
                break;
            case 1012:
                dispatcher.onEvent(new EngineEvent(620, Boolean.valueOf(true)));
                break;
            case 1013:
                dispatcher.onEvent(new EngineEvent(620, Boolean.valueOf(false)));
                break;
            case 1014:
                dispatcher.onEvent(new EngineEvent(621, Boolean.valueOf(true)));
                break;
            case 1015:
                dispatcher.onEvent(new EngineEvent(621, Boolean.valueOf(false)));
                break;
            case 1016:
                // 1016 produces the same event as 1012.
                dispatcher.onEvent(new EngineEvent(620, Boolean.valueOf(true)));
                break;
            case 1018:
                dispatcher.onEvent(new EngineEvent(622, null));
                break;
            case 1019:
                dispatcher.onEvent(new EngineEvent(623, msg.getData()));
                break;
            case 1022:
                dispatcher.onEvent(new EngineEvent(624, Boolean.valueOf(false)));
                break;
            case 1023:
                dispatcher.onEvent(new EngineEvent(624, Boolean.valueOf(true)));
                break;
            case 1024:
                dispatcher.onEvent(new EngineEvent(205, null));
                break;
            case 1025:
                dispatcher.onEvent(new EngineEvent(625, null));
                break;
            case 1026:
                dispatcher.onEvent(new EngineEvent(626, null));
                break;
            case 1027:
                dispatcher.onEvent(new EngineEvent(627, Integer.valueOf(msg.arg1)));
                break;
            case 210:
                dispatcher.onEvent(new EngineEvent(210, null));
                break;
            case 604:
                dispatcher.onEvent(new EngineEvent(604, null));
                break;
            case 614:
                dispatcher.onEvent(new EngineEvent(614, msg.obj));
                break;
            case 628:
                dispatcher.onEvent(new EngineEvent(628, null));
                break;
            case 701:
                dispatcher.onEvent(new EngineEvent(701, null));
                break;
            default:
                break;
        }
    }

    private void initDispatcher() {
        // One switch serves events from translateMessage and from the components' callbacks; each
        // case calls straight into the engine on whichever thread invoked onEvent.
        dispatcher = new Listener<EngineEvent>() {
            @Override
            public void onEvent(EngineEvent event) {
                int type = event.getType();
                switch (type) {
                    case 0:
                        EngineThread.this.prepareSurface((SurfaceHolder) event.getPayload(),
                                event.getArg1(), event.isFlag());
                        break;
                    // Does the same work as handleCode's case 6.
                    case 205:
                        EngineThread.this.resetCounters();
                        EngineThread.this.postMessage(1104, 5);
                        break;
                    case 210:
                        EngineThread.this.processFrame();
                        break;
                    case 401:
                        EngineThread.this.nativeBridge.reset();
                        break;
                    case -5:
                        EngineThread.this.suspendEngine();
                        break;
                    case -4:
                        EngineThread.this.activate();
                        break;
                    case -1:
                        EngineThread.this.shutdown();
                        break;
                    case 601:
                        // Login is tried only once the session is ready; if it fails the client
                        // gets 2001.
                        if (EngineThread.this.session.isReady()) {
                            if (!EngineThread.this.session.loginFromBundle((Bundle) event.getPayload())) {
                                EngineThread.this.postSignal(2001,null);
                            }
                        } else {
                            EngineThread.this.postSignal(1107,null);
                        }
                        break;
                    case 603:
                        EngineThread.this.postSignal(1108,null);
                        break;
                    case 604:
                        EngineThread.this.postSignal(1109,null);
                        break;
                    case 608:
                        EngineThread.this.session.syncDeviceState();
                        break;
                    case 609:
                        if (EngineThread.this.session.isReady()) {
                            EngineThread.this.postSignal(EngineThread.this.session.isAuthorized() ? 1108 : 1109, null);
                        } else {
                            EngineThread.this.postSignal(1107,null);
                        }
                        break;
                    case 610:
                        EngineThread.this.postSignal(EngineThread.this.session.isReady() ? 1106 : 1107, null);
                        break;
                    case 611:
                        // The code that ended the scan reaches the client as arg1 of 1104 with a
                        // null bundle, and the native results are read after the camera has
                        // stopped.
                        EngineThread.this.suspendEngine();
                        EngineThread.this.postBundleArg(1104, null, (int)
                                event.getPayload());
                        if (EngineThread.this.session.isUseBackend()) {
                            if (!EngineThread.this.session.submitScan(EngineThread.this.nativeBridge.getResults())) {
                                // When submitScan rejects the native results, the code is
                                // kept as lastStatus.
                                EngineThread.this.lastStatus = (int)event.getPayload();
                            } else {
                                EngineThread.this.session.incrementRunCount();
                                EngineThread.this.session.refreshSurvey();
                            }
                        }
                        break;
                    case 612:
                        // Without a backend the reply is 1114. While the session has pending work
                        // the reply is 1116; otherwise the session drains bundles for the given
                        // index.
                        if (EngineThread.this.session.isUseBackend()) {
                            if (!EngineThread.this.session.hasPendingWork()) {
                                EngineThread.this.session.drainBundles((int)event.getPayload());
                            } else {
                                EngineThread.this.postSignal(1116, null);
                            }
                        } else {
                            EngineThread.this.postSignal(1114, null);
                        }
                        break;
                    case 613:
                        // Replies with the stored bundle as 1111, or with 1113 when there is no
                        // backend or no bundle; pending work gives 1116.
                        if (EngineThread.this.session.isUseBackend()) {
                            if (EngineThread.this.session.hasPendingWork()) {
                                EngineThread.this.postSignal(1116, null);
                            } else {
                                Bundle result = EngineThread.this.session.getBundle((int)event.getPayload());
                                if (result != null) {
                                    EngineThread.this.postBundle(1111, result);
                                } else {
                                    EngineThread.this.postSignal(1113,null);
                                }
                            }
                        } else {
                            EngineThread.this.postSignal(1113,null);
                        }
                        break;
                    case 614:
                        // The run count grows only when a scan is pending and the session locates
                        // it.
                        if (EngineThread.this.session.isScanPending() && EngineThread.this.session.locatePendingScan()) {
                            EngineThread.this.session.incrementRunCount();
                        }
                        break;
                    case 615:
                        // Forwards a non-null bundle as 1112; a null payload gives 1114.
                        Bundle data = (Bundle) event.getPayload();
                        if (data != null) {
                            EngineThread.this.postBundle(1112, data);
                        } else {
                            EngineThread.this.postSignal(1114, null);
                        }
                        break;
                    case 616:
                        EngineThread.this.postSignal(1115,null);
                        break;
                    case 617:
                        EngineThread.this.session.handleScanResult((String) event.getPayload());
                        break;
                    case 618:
                        EngineThread.this.session.handleToken((String) event.getPayload());
                        break;
                    case 619:
                        EngineThread.this.session.handleProfile((String) event.getPayload());
                        break;
                    case 620:
                        EngineThread.this.session.setAudio((boolean) event.getPayload());
                        break;
                    case 621:
                        EngineThread.this.session.setAdsEnabled((boolean) event.getPayload());
                        break;
                    case 622:
                        // Collects the session settings under the keys audio, ads, language and
                        // fullscreen, and sends them back as 1018.
                        Bundle settings = new Bundle();
                        settings.putBoolean("audio", EngineThread.this.session.isAudio());
                        settings.putBoolean("ads", EngineThread.this.session.isAds());
                        settings.putString("language", EngineThread.this.session.getLanguage());
                        // Stores whatever isFullscreenAllowed(true) returns.
                        settings.putBoolean("fullscreen", EngineThread.this.session.isFullscreenAllowed(true));
                        EngineThread.this.postBundle(1018, settings);
                        break;
                    case 623:
                        Bundle payload = (Bundle) event.getPayload();
                        // Reads the int array stored under the key survey, then sends the same
                        // bundle back to the client as 1020.
                        EngineThread.this.session.setSurveyAnswers(payload.getIntArray("survey"));
                        EngineThread.this.postBundle(1020, payload);
                        break;
                    case 624:
                        EngineThread.this.session.setChineseLanguage((boolean) event.getPayload());
                        break;
                    case 625:
                        Bundle state = EngineThread.this.nativeBridge.getBundle();
                        if (state != null) {
                            EngineThread.this.postBundle(1111, state);
                        } else {
                            EngineThread.this.postSignal(1113,null);
                        }
                        break;
                    case 626:
                        // Joins the session strings with ';': {a, b, c} gives "a;b;c", and an
                        // empty array gives an empty string, stored under titles.
                        Bundle list = new Bundle();
                        String[] items = EngineThread.this.session.getStringArray();
                        String joined = "";
                        if (items.length > 0) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(items[0]);
                            for (int i = 1; i < items.length; i++) {
                                sb.append(";").append(items[i]);
                            }
                            joined = sb.toString();
                        }
                        list.putString("titles", joined);
                        EngineThread.this.postBundle(1026, list);
                        break;
                    case 627:
                        // Selects the string that the next prepareSurface passes to
                        // setStringTable.
                        int index = (int) event.getPayload();
                        EngineThread.this.currentValue = EngineThread.this.session.getString(index);
                        break;
                    case 628:
                        // Replies 1103 only once per pending resume; the flag is cleared first.
                        if (EngineThread.this.resumePending) {
                            EngineThread.this.resumePending = false;
                            EngineThread.this.postSignal(1103,null);
                        }
                        break;
                    case 629:
                        EngineThread.this.session.refreshAddress();
                        break;
                    case 701:
                        // 701 resets the session and tells the client 2002, while 706 resets it
                        // without a reply.
                        EngineThread.this.session.resetSession();
                        EngineThread.this.postSignal(2002,null);
                        break;
                    case 706:
                        EngineThread.this.session.resetSession();
                        break;
                    case 707:
                        EngineThread.this.postSignal(2003,null);
                        break;
                    default:
                        break;
                }
            }
        };

    }

    private void sendEmpty(int msg) {
        if (this.clientHandler == null) {
            return;
        }
        clientHandler.sendEmptyMessage(msg);
    }

    /**
     * Clears the three streaks, counts an attempt against maxAttempts, and asks the camera for a
     * new capture.
     */
    private void resetCounters() {
        this.errorStreak10 = 0;
        this.errorStreak5 = 0;
        this.errorStreak8 = 0;
        this.shouldRetry = (++this.attempts >= this.maxAttempts);
        this.camera.requestCapture();
    }

    /**
     * Synchronized, with busy as a gate: one frame is handled at a time, and frames that arrive
     * before activate or after suspend or shutdown are ignored.
     */
    private synchronized void processFrame() {
        if (this.busy || !this.active) {
            return;
        }

        this.busy = true;

        try {
            // With no new texture, busy is cleared so that the next frame is tried.
            if (!this.camera.updateTexture()) {
                this.busy = false;
                return;
            }
            // The native engine gets the focus state before the status is read, so the code
            // reflects the current frame's focus.
            this.nativeBridge.setFocusSettled(this.camera.isFocusSettled());
            int code = this.nativeBridge.getStatusCode();
            this.display.setZoom(priorityOf(code));
            // After a code that ends the scan, busy stays true and frames stop until activate
            // clears it.
            this.busy = handleCode(code);
        } catch (RuntimeException ignored) {
            shutdown();
        }
    }

    /**
     * Needs a successful prepareSurface and a prepared display; if already active, it only repeats
     * 1100. The native label is the session debug path and run count joined by '_', so "dir" and
     * "3" give "dir_3".
     */
    private void activate() {
        if (this.active) {
            postSignal(1100,null);
            return;
        }

        if (!this.surfaceReady || !this.display.isPrepared()) {
            postSignal(1102,null);
            return;
        }

        this.nativeBridge.setLabel(this.session.getDebugPath() + "_" + this.session.getRunCountText());

        // This thread is passed as the frame listener, so onFrameAvailable starts posting 210;
        // clearing busy and requesting a capture let processFrame run.
        if (this.camera.openCamera(this, display.getOrientation())) {
            nativeBridge.stopDecoding();
            this.active = true;
            this.busy = false;
            this.camera.requestCapture();
            postSignal(1100,null);
        } else {
            shutdown();
        }
    }

    /**
     * Stops only the camera; surface, display and native session stay prepared, so activate can
     * restart without another prepareSurface.
     */
    private void suspendEngine() {
        if (!this.surfaceReady) {
            return;
        }
        this.busy = true;
        this.active = false;
        this.camera.shutdown();
    }

    /**
     * Replies 1101 in both cases, whether or not anything was torn down.
     */
    private void shutdown() {
        if (!this.surfaceReady) {
            postSignal(1101, null);
            return;
        }
        this.camera.stopPreview();
        this.display.release();
        this.nativeBridge.stopScan();
        this.session.stopLocationUnlessPending();
        this.surfaceReady = false;
        this.busy = true; // ignore frames
        this.active = false;
        postSignal(1101,null);
    }

    /**
     * Blocks until run has created messageHandler. Interrupts are swallowed and waiting continues;
     * once the looper ends, ready is false again and this blocks.
     */
    public void awaitReady() {
        synchronized (lock) {
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    public void setClientHandler(final Handler aHandler) {
        this.clientHandler = aHandler;
    }

    /**
     * Null until run has started; call awaitReady first.
     */
    public Handler getMessageHandler() {
        return this.messageHandler;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            this.messageHandler.sendEmptyMessage(210);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void run() {
        // The looper must exist before the handler is created so that the handler binds to this
        // thread. The session receives the same handler, so its messages also pass through
        // translateMessage.
        Looper.prepare();
        this.messageHandler = new MessageHandler(this);
        this.session.setHandler(this.messageHandler);

        synchronized (this.lock) {
            ready = true;
            lock.notifyAll();
        }

        // Blocks for the life of the thread; ready is cleared only after the looper quits.
        Looper.loop();

        synchronized (this.lock) {
            ready = false;
        }
    }

    /**
     * Holds the engine weakly, so messages are dropped once the engine is collected;
     * translateMessage itself is static and uses the static dispatcher.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<EngineThread> engineRef;

        public MessageHandler(EngineThread engine) {
            engineRef = new WeakReference<EngineThread>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            EngineThread engine = engineRef.get();
            if (engine != null) {
                translateMessage(msg);
            }
        }
    }
}
