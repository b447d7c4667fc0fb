/*
 * Bridges the engine to a native shared library. The static block loads the library once, when the
 * class is first initialized. Each package-private static method forwards its arguments unchanged
 * to one private native method and returns its result, so only code in this package can reach
 * native code.
 */
package com.dorrero.android.brandmark.core.lowlevel;

// The native methods keep the names exported by the shared library.
public class BrandmarkNativeLibrary
{
    static
    {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which
        // makes initialization of this class fail.
        System.loadLibrary("brandmark-library");
    }

    private static native boolean rr();
    static boolean isReady()
    {
        return rr();
    }

    private static native void n();
    static void release()
    {
        n();
    }

    private static native void t();
    static void startCapture()
    {
        t();
    }

    private static native void d();
    static void stopCapture()
    {
        d();
    }

    private static native void j(String config);
    static void applyConfig(String config)
    {
        j(config);
    }

    /**
     * BrandmarkEngine.start passes cropX, cropY and its fullscreen flag here.
     */
    private static native void f(int width, int height, boolean multiscan);
    static void setMode(int width, int height, boolean multiscan)
    {
        f(width, height, multiscan);
    }

    /**
     * start passes previewHeight, previewWidth and the scale factor times 100.
     */
    private static native void w(int x, int y, int scale);
    static void setRegion(int x, int y, int scale)
    {
        w(x, y, scale);
    }

    private static native int g();
    static int getStatusCode()
    {
        return g();
    }

    /**
     * start passes configId and orientation here. A non-negative return marks the engine
     * initialized.
     */
    private static native int a(int pixelCount, int timeout);
    static int scanAt(int pixelCount, int timeout)
    {
        return a(pixelCount, timeout);
    }

    /**
     * getResults reads keys 0 to 3 into its result and decision columns.
     */
    private static native String tt(int key);
    static String getText(int key)
    {
        return tt(key);
    }

    /**
     * The engine reads keys 1 and 2 for getResults and keys 4 and 5 for getBundle, treating null
     * as no data.
     */
    private static native byte[] s(int key);
    static byte[] readBytes(int key)
    {
        return s(key);
    }

    private static native void l();
    static void clearState()
    {
        l();
    }

    /**
     * loadVisible calls this once per found model, with the last argument telling the two model
     * sets apart.
     */
    private static native void r(String mapURL, int thickness, int checkCharCount, boolean modulePerTrain, boolean ambiguityCheck);
    static void configure(String mapURL, int thickness, int checkCharCount, boolean modulePerTrain, boolean ambiguityCheck)
    {
        r(mapURL, thickness, checkCharCount, modulePerTrain, ambiguityCheck);
    }

    /**
     * loadWeights sends each weight with its array position as the index and stops at the first
     * false.
     */
    private static native boolean i(float value, int index);
    static boolean validateSensor(float value, int index)
    {
        return i(value, index);
    }

    private static native boolean bb(int x, int y, int width, int height, int sourceRect, int rotationRect, byte[] index);
    static boolean verifyBlock(int x, int y, int width, int height, int sourceRect, int rotationRect, byte[] index)
    {
        return bb(x, y, width, height, sourceRect, rotationRect, index);
    }

    private static native boolean aa(int index, int width, int height, byte[] data);
    static boolean verifyData(int index, int width, int height, byte[] data)
    {
        return aa(index, width, height, data);
    }

    private static native boolean z(String code);
    static boolean checkLicense(String code)
    {
        return z(code);
    }

    /**
     * loadSensors uses indices 0 to 5 for six face settings, in a fixed order.
     */
    private static native boolean v(float value, int index);
    static boolean checkThreshold(float value, int index)
    {
        return v(value, index);
    }

    private static native boolean m(String key, int index);
    static boolean checkKey(String key, int index)
    {
        return m(key, index);
    }

    private static native boolean h(String name);
    static boolean checkName(String name)
    {
        return h(name);
    }
}
