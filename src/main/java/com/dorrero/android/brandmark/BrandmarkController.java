/*
 * Wraps a background engine thread behind one lazily created shared instance. The constructor
 * gives the engine its handler, starts the thread, waits on `awaitReady`, then asks for the
 * configuration. Public methods post message codes to the engine's handler. Replies come back
 * through `ControllerHandler` to `dispatchMessage`, which updates cached state (camera, language,
 * configuration, answers, titles, device support) and turns each reply into an `Event` for the
 * single listener. Replies that arrive while no listener is set are lost, so `setListener` should
 * be called early.
 */
package com.dorrero.android.brandmark;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.dorrero.android.brandmark.core.EngineThread;

import java.lang.ref.WeakReference;
import java.util.Locale;

@TargetApi(21)
public class BrandmarkController {

    final private boolean unusedFlag = false;
    final private int defaultValue = -1;
    private boolean cameraActive;
    private boolean enabled;
    private boolean audioEnabled;
    private boolean adsEnabled;
    private boolean hasTitles;
    private boolean fullscreen;
    private int [] answers;
    private Listener<Event> listener;
    private String language;
    private Context context;
    private int score;
    private boolean configSent;
    private Handler handler;
    private String[] titles;
    private static BrandmarkController instance;
    private EngineThread core;
    /**
     * These two flags are static, so a device-support result outlives any one instance.
     * `isDeviceSupported` queries the engine only while `supportKnown` is false.
     */
    private static boolean supportKnown;
    private static boolean deviceSupported;

    /**
     * Only the first call with a non-null context creates the instance, and later calls ignore
     * their context. A first call with null returns null.
     */
    public static BrandmarkController getInstance(final Context context) {
        if(instance == null && context != null) {
            instance = new BrandmarkController(context);
        }
        return instance;
    }

    private class ControllerHandler extends Handler {

        /**
         * Holds the controller weakly, so queued engine messages cannot keep it alive. Once it is
         * collected, incoming messages are dropped.
         */
        final private WeakReference<BrandmarkController> ownerRef;

        ControllerHandler(final BrandmarkController owner) {
            ownerRef = new WeakReference<BrandmarkController>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            final BrandmarkController owner = ownerRef.get();
            if(owner == null) {
                return;
            }
            owner.dispatchMessage(message);
        }
    }

    private BrandmarkController(final Context context) {
        this.adsEnabled = false;
        this.audioEnabled = false;
        this.enabled = true;
        this.cameraActive = false;
        this.answers = new int[3];
        this.score = 0;
        this.fullscreen = true;
        this.configSent = false;
        this.hasTitles = false;
        this.titles = null;
        // Until a configuration reply arrives, the language that a reply without one falls back to.
        this.language = "en";
        this.context = context;
        core = EngineThread.getInstance(context);
        // The no-argument Handler constructor binds to the calling thread's looper, so engine
        // replies run on the thread that created the controller. A thread without a looper makes
        // this throw.
        this.handler = new ControllerHandler(this);
        // The handler is registered before `start` so that replies the thread posts have a
        // destination. `requestConfig` runs only after `awaitReady` returns, since it posts to the
        // engine's handler.
        core.setClientHandler(handler);
        core.setName("Brandmark Core");
        core.start();
        core.awaitReady();
        requestConfig();
    }

    /**
     * Like the two helpers below it, this catches `RuntimeException` and only prints the trace, so
     * a failed post never reaches the caller.
     */
    private void sendEmpty(final Handler target, final int what) {
        try {
            target.sendEmptyMessage(what);
        } catch(RuntimeException rt) {
            rt.printStackTrace();
        }
    }

    private void sendWithArg(final Handler target, final int what, final int arg1) {
        try {
            // Obtaining from the message pool with the target set lets `sendMessage` route it to
            // that handler.
            final Message message = Message.obtain(target, what);
            message.arg1 = arg1;
            target.sendMessage(message);
        } catch(RuntimeException rt) {
            rt.printStackTrace();
        }
    }

    private void sendWithSurface(final Handler target, final int what, final SurfaceHolder holder, final int previewDrawable, boolean fullscreen) {
        try {
            // arg1 carries the preview drawable, arg2 the fullscreen flag as 1 or 0, and obj the
            // holder.
            target.sendMessage(Message.obtain(target, what, previewDrawable, fullscreen ? 1 : 0, holder));
        } catch(RuntimeException rt) {
            rt.printStackTrace();
        }
    }

    // Translates messages from the engine thread into listener events.
    private void dispatchMessage(Message message) {
        // With no listener, every message is ignored, including the ones that only update cached
        // state, such as configuration, answers and language.
        if(listener == null) {
            return;
        }

        // Most engine codes map one-to-one onto an event code, with either no payload or the
        // message's Bundle. Codes not listed fall through and are ignored.
        switch(message.what) {
        case 1100: // camera active
            this.cameraActive = true;
            listener.onEvent(new Event(3105, null));
            return;
        case 1101: // shut down
            this.cameraActive = false;
            listener.onEvent(new Event(3106, null));
            return;
        case 1102:
            listener.onEvent(new Event(3110, null));
            return;
        case 1103:
            listener.onEvent(new Event(3104, null));
            return;
        case 1104:
            // Only this event carries a subcode, taken from arg1, alongside the Bundle payload.
            listener.onEvent(new Event(3103, message.arg1, message.getData()));
            return;
        case 1105:
            this.cameraActive = false;
            listener.onEvent(new Event(3107, null));
            return;
        case 1106: // device support: an allowed configuration was found
            // The result is cached in the static flags, so `isDeviceSupported` can answer later
            // without another request.
            supportKnown = true;
            deviceSupported = true;
            listener.onEvent(new Event(3108, null));
            return;
        case 1107: // device support: no allowed configuration
            supportKnown = true;
            deviceSupported = false;
            listener.onEvent(new Event(3109, null));
            return;
        case 1108:
            listener.onEvent(new Event(3100, null));
            return;
        case 1109:
            listener.onEvent(new Event(3101, null));
            return;
        case 1110:
            listener.onEvent(new Event(3102, message.getData()));
            return;
        case 1111:
            listener.onEvent(new Event(3111, message.getData()));
            return;
        case 1112:
            listener.onEvent(new Event(3112, message.getData()));
            return;
        case 1113:
            listener.onEvent(new Event(3113, null));
            return;
        case 1114:
            listener.onEvent(new Event(3114, null));
            return;
        case 1115:
            listener.onEvent(new Event(3115, null));
            return;
        case 1116:
            listener.onEvent(new Event(3116, null));
            return;
        case 1026: // photo titles
            // Titles arrive as one semicolon-separated string, e.g. "a;b;c" becomes three titles.
            // An empty or missing value leaves earlier titles and `hasTitles` untouched, but the
            // event is still sent.
            final String titles = message.getData().getString("titles", "");
            if(titles.length() > 0) {
                this.titles = titles.split(";");
                if(this.titles != null && this.titles.length > 0) {
                    this.hasTitles = true;
                }
            }
            listener.onEvent(new Event(3118, null));
            return;
        case 2001:
            listener.onEvent(new Event(4002, message.getData()));
            return;
        case 2002:
            listener.onEvent(new Event(4003, message.getData()));
            return;
        case 1016: // audio setting
            // These setting updates change the cached state without notifying the listener.
            audioEnabled = (Boolean) message.obj;
            return;
        case 1017: // ads setting
            adsEnabled = (Boolean) message.obj;
            return;
        case 1018: // configuration update
            // Missing keys fall back to audio off, ads off, English and not fullscreen. Setting
            // `configSent` makes later `requestConfig` calls answer from this cache.
            this.audioEnabled = message.getData().getBoolean("audio", false);
            this.adsEnabled = message.getData().getBoolean("ads", false);
            this.language = message.getData().getString("language", "en");
            this.fullscreen = message.getData().getBoolean("fullscreen", false);
            this.configSent = true;
            listener.onEvent(new Event(3117, null));
            return;
        case 1020: // answers update
            // All three slots are overwritten, with 0 for any missing key.
            answers[0] = message.getData().getInt("ans1", 0);
            answers[1] = message.getData().getInt("ans2", 0);
            answers[2] = message.getData().getInt("ans3", 0);
            return;
        case 1021: // language update
            this.language = (String) message.obj;
            return;
        }
    }

    private boolean hasHolder(final SurfaceHolder holder) {
        return holder != null;
    }

    private void attachSurface(final SurfaceHolder holder, final int previewDrawable, boolean fullscreen) {
        // A null holder is reported to the listener instead of being sent to the engine. With no
        // listener, it is silently ignored.
        if(hasHolder(holder)) {
            sendWithSurface(core.getMessageHandler(), 1001, holder, previewDrawable, fullscreen);
        } else if(listener != null){
            listener.onEvent(new Event(4001, null));
        }
    }

    public void requestUpdate() {
        sendEmpty(core.getMessageHandler(), 1002);
    }

    public void setAnswer(final int answer) {
        sendWithArg(core.getMessageHandler(), 1010, answer);
    }

    public void setSurface(final SurfaceHolder holder, final int previewDrawable, boolean fullscreen) {
        attachSurface(holder, previewDrawable, fullscreen);
    }

    /**
     * Null is rejected, so an existing listener cannot be cleared this way. A new listener
     * immediately receives an event with code 3000.
     */
    public boolean setListener(Listener<Event> listener) {
        if(listener == null){
            return false;
        }

        this.listener = listener;
        this.listener.onEvent(new Event(3000, null));
        return true;
    }

    public boolean setLanguage(final String language) {
        // Only "en" and "zh" are accepted. Anything else returns false and changes nothing.
        // Picking the current language returns true without contacting the engine. Otherwise the
        // local value changes at once and the engine is told by message code.
        if(!language.equals("en") && !language.equals("zh")) {
            return false;
        }

        if(this.language.equals(language)){
            return true;
        }

        if(language.equals("zh")){
            this.language = language;
            sendEmpty(core.getMessageHandler(), 1023);
        } else {
            this.language = "en";
            sendEmpty(core.getMessageHandler(), 1022);
        }

        return true;
    }

    public void requestClose() {
        sendEmpty(core.getMessageHandler(), 1004);
    }

    public boolean isCameraActive() {
        return this.cameraActive;
    }

    public void requestConfig() {
        // Until a configuration reply has been cached, each call asks the engine. Afterwards the
        // listener gets the same event directly, or nothing if no listener is set.
        if(!configSent){
            sendEmpty(core.getMessageHandler(), 1018);
        } else if(listener != null) {
            listener.onEvent(new Event(3117, null));
        }
    }

    public boolean isSupported() {
        return false;
    }

    public void requestExit() {
        sendEmpty(core.getMessageHandler(), 1024);
    }

    public String getLanguage() {
        return this.language;
    }

    public Context createLocalizedContext() {
        // Besides building the returned context, this also changes the JVM-wide default Locale to
        // the current language.
        final Locale locale = new Locale(this.language);
        Locale.setDefault(locale);

        final Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    public boolean isDeviceSupported() {
        // Before a result is known, this returns false and asks the engine. The answer arrives
        // later as an event and is cached, after which the cached value is returned.
        if(!supportKnown) {
            sendEmpty(core.getMessageHandler(), 1007);
            return false;
        } else {
            return deviceSupported;
        }
    }

    public boolean isFullscreen() {
        return this.fullscreen;
    }
}
