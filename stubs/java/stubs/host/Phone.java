/*
 * Stand-in for the phone: Robolectric is the host. It grants the app's permissions, gives it a
 * back camera with flash and a GPS fix, launches the activity that the manifest names
 * MAIN/LAUNCHER and then taps the buttons named on the command line, printing each screen. As a
 * phone's window system and camera do, it gives each SurfaceView its surface at the size that
 * its holder asks for, and sends a camera frame every 10 ms while the app's camera streams: from
 * the time its capture session's repeating request is set until the session closes, into the
 * texture that the session streams into, whose listener gets it as on a phone. CameraStream, the
 * shadow of the capture session registered in robolectric.properties, tells it when.
 * The start: mvn -q test-compile exec:exec@start [-Dtaps="btnEng ibGoScanHome ..."]
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class Phone
{
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<SurfaceView> surfaces = new ArrayList<>();
    /** Where the phone is: its GPS fix. */
    public static final double LATITUDE = 47.3769;
    public static final double LONGITUDE = 8.5417;

    /** The surface that the window system gives: the size its holder last asked for. */
    private static class Surface extends ShadowSurfaceView.FakeSurfaceHolder
    {
        private final Rect frame = new Rect();

        @Override
        public void setFixedSize(int width, int height)
        {
            // This only records the size. On a phone, setFixedSize makes the window system resize
            // the surface and call surfaceChanged; here surface() makes that second call itself
            // when the width it reads back differs.
            frame.set(0, 0, width, height);
        }

        @Override
        public Rect getSurfaceFrame()
        {
            return frame;
        }
    }

    /** A capture session of the camera: it streams into its targets from its repeating request until it closes. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class CameraStream extends ShadowCameraCaptureSessionImpl
    {
        private static final Map<CameraStream, Collection<android.view.Surface>> streaming = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException
        {
            streaming.put(this, request.getTargets());
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close()
        {
            streaming.remove(this);
            super.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // The test runs in Robolectric's own class loader: the taps reach it as a property.
        System.setProperty("phone.taps", String.join(" ", args));
        Backend backend = Backend.start(Backend.PORT);
        Result result = new JUnitCore().run(Phone.class);
        backend.stop();
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        launch();
        await(() -> false, 2000);
        System.out.println(screen());
        for (String tap : System.getProperty("phone.taps", "").split(" +")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("tap " + tap);
            tap(tap);
            await(() -> false, 2000);
            System.out.println(screen());
        }
    }

    /** Permissions, a back camera with flash, and a GPS fix, as a phone has them. */
    public static void equip()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /** Equips the phone and starts the launcher activity, as the home screen's icon does. */
    public static Activity launch() throws Exception
    {
        equip();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    private static Activity start(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    public static Activity current()
    {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper while the engine's thread works, and follows what the app does: an
     * activity started for this app is created, a finished one destroyed.
     */
    public static boolean await(BooleanSupplier condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                // Forgetting the surfaces lets surface() give the new screen fresh ones. Unlike a
                // phone, though, surfaceDestroyed is never called on the surfaces of the screen
                // that stops.
                surfaces.clear();
                stack.get(stack.size() - 1).pause().stop();
                start(next);
            } else if (next != null) {
                System.out.println("opens " + next);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                    if (i == stack.size() && i > 0) {
                        surfaces.clear();
                        stack.get(i - 1).restart().resume();
                    }
                }
            }
            surface(current().getWindow().getDecorView());
            // A frame for each texture that the camera streams into, as its native side posts it.
            for (Collection<android.view.Surface> targets : CameraStream.streaming.values()) {
                // Frames arrive only while await loops, once per pass of 10 ms plus its work. A
                // phone's camera would also stream while the test runs other code.
                for (android.view.Surface target : targets) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(
                            WeakReference.class, new WeakReference<>(shadowOf(target).getSurfaceTexture())));
                }
            }
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(10);
        }
    }

    private static void surface(View view)
    {
        if (view instanceof SurfaceView && view.isShown() && !surfaces.contains(view)) {
            surfaces.add((SurfaceView) view);
            Surface surface = new Surface();
            surface.setFixedSize(view.getWidth(), view.getHeight());
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface);
                int width = surface.frame.width();
                callback.surfaceChanged(surface, PixelFormat.OPAQUE, width, surface.frame.height());
                if (width != surface.frame.width()) {
                    callback.surfaceChanged(surface, PixelFormat.OPAQUE, surface.frame.width(), surface.frame.height());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surface(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Clicks the view of that id name on the dialog that shows, else on the current screen. */
    public static void tap(String idName)
    {
        // Unlike a finger on a phone, performClick runs the click listener even when the view is
        // disabled; an id not found on the showing dialog falls through to the screen.
        int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        (view != null ? view : current().findViewById(id)).performClick();
    }

    /** The screen's name, the dialog that shows, and each button with its state. */
    public static String screen()
    {
        StringBuilder text = new StringBuilder("screen " + current().getClass().getSimpleName());
        buttons(current().getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("\n  dialog ").append(dialog.getClass().getSimpleName());
            buttons(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void buttons(View view, StringBuilder text)
    {
        if (view.getId() != View.NO_ID && view.isClickable() && view.isShown()) {
            text.append("\n  ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(view.isEnabled() ? " enabled" : " disabled");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
