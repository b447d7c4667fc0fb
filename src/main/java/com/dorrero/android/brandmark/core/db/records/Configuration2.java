package com.dorrero.android.brandmark.core.db.records;

import android.os.Build;
import android.util.Size;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class for accessing configuration information from the database. Loads the configuration
 * values for the current device into memory, and provides access to them, from other classes.
 * This class maintains a reference to a single instance of the database helper class {@link BrandmarkDatabaseHelper},
 * to do its work.
 *
 */
public class Configuration2 {

    /**
     * Singleton instance.
     */
    private static Configuration2 instance = null;
    /**
     * Database for accessing the field values.
     */
    private BrandmarkDatabaseHelper database;
    /**
     * True, when an allowed configuration record was loaded from the database for this device.
     */
    private boolean enabled;

    /**
     * Name of this configuration store.
     */
    private final String name = "brandmark-CONFIGURATION";
    /**
     * The number of field values loaded from the database.
     */
    private final int valueCount = 26;
    /**
     * Default delay value.
     */
    private int defaultDelay = 300;
    /**
     * Default value for the working scale of the input frame.
     */
    private float scale = 3f;
    /**
     * Default value for the input frame width.
     */
    private int width = 0;
    /**
     * Default value for the input frame height.
     */
    private int height = 0;
    /**
     * Blank value.
     */
    private final String blankValue = "";
    /**
     * Id of the configuration entry used for this device.
     */
    private int configId = -1;
    /**
     * Alias for this device type.
     */
    String deviceAlias;
    /**
     * Configuration values as {@link Float} values converted from the string values read from the database.
     */
    private float[] values = new float[valueCount];
    /**
     * Row key of the database record corresponding to this instance.
     */
    private long rowId;
    /**
     * If true, fullscreen mode is enabled for this device, when allowed.
     */
    private boolean fullscreen = false;
    /**
     * If true, adjustment of camera capture settings while scanning is to be attempted.
     */
    private boolean adjustable = false;
    /**
     * Camera mode: 1 when the configured mode contains "preview", otherwise 3.
     */
    private int cameraMode = 3;
    /**
     * Run mode: 1 when the configured mode contains "viphoto", otherwise 0.
     */
    private int runMode = 0;
    /**
     * Configured screen width.
     */
    private int screenWidth = 1920;
    /**
     * Configured screen height.
     */
    private int screenHeight = 1080;
    /**
     * Current blur radius (computed)
     */
    private float blurRadius = 0.1879f;
    /**
     * True, when the magnitude of the configured adjustment value is greater than 1.
     */
    private boolean adjustmentStrong = false;


    /**
     * Private Singleton class constructor. Loads the configuration values for this device.
     *
     * @param _database the database helper instance to use
     */
    private Configuration2(BrandmarkDatabaseHelper _database) {

        database = _database;

        enabled = loadConfiguration();


    }

    /**
     * Gets the single instance of this class.
     *
     * @param _database the database helper instance to use
     * @return {@link Configuration2} singleton instance
     */
    public static Configuration2 getInstance(BrandmarkDatabaseHelper _database) {
        // The helper is only used on the first call. Later calls return the existing instance
        // whatever is passed, and the check is not synchronized.
        if (instance == null) {
            instance = new Configuration2(_database);
        }
        return instance;
    }


    /**
     * Loads configuration values from the database for the current device. Falls back to the
     * default entry when no entry matches the device model.
     *
     * @return true, when successful.
     */
    private boolean loadConfiguration() {
        boolean result = false;
        // Below API 21 nothing is read, the configuration stays disabled and the field defaults
        // apply. android.util.Size used by getScreenSize also needs API 21.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return result;
        }
        List<String> columns = columnNames();
        String device = Build.MODEL;

        int i = 0;
        boolean deviceFound = false;
        String aliases;
        List<String> defaultValues = null;
        List<String> deviceValues = new ArrayList<String>();
        // Scans ids 1, 2, 3, … until a model matches or a query returns no values, so the first
        // missing id ends the scan. A row of the wrong size is skipped without ending it. Rows
        // whose alias contains "default" are never matched against the model, and the last one
        // seen becomes the fallback.
        do {
            i++;
            deviceValues.clear();
            deviceValues = database.queryRowsWhere("configuration", columns, columns.get(0), String.valueOf(i));
            if (deviceValues.size() == columns.size()) {
                aliases = deviceValues.get(1);
                // The device column holds ";"-separated fragments, each tested as a substring of
                // Build.MODEL, so a fragment "SM-G" matches every model containing it.
                String[] matchFields = aliases.split(";");
                if (!deviceValues.get(2).contains("default")) {
                    for (int m = 0; m < matchFields.length; m++) {
                        if (device.contains(matchFields[m])) {
                            deviceFound = true;
                            break;
                        }
                    }
                } else {
                    defaultValues = new ArrayList<>(deviceValues);
                }
            }
        } while (!deviceFound && !deviceValues.isEmpty());

        // The fallback is used only when its allowed column reads "true"; otherwise the store
        // stays disabled.
        if (!deviceFound) {
            if ((defaultValues != null) && (!defaultValues.isEmpty())) {
                if (Boolean.valueOf(defaultValues.get(3))) {
                    deviceValues.clear();
                    deviceValues = new ArrayList<>(defaultValues);
                } else {
                    return result;
                }
            } else {
                return result;
            }
        }

        // A matched row whose allowed column is not "true" also leaves the store disabled.
        if (Boolean.valueOf(deviceValues.get(3))) {
            int m = Integer.valueOf(deviceValues.get(0));
            configId = m;
            rowId = m;
            // values[k] mirrors column k. Indices 1 to 3 are never set, and 9 only when the zoom
            // column is a single scale value.
            this.values[0] = m;

            String alias;
            if (!deviceValues.get(2).contains("default")) {
                alias = deviceValues.get(2);
            } else {
                // For the default row the alias becomes the device model itself.
                alias = device;
            }
            deviceAlias = alias;

            fullscreen = Boolean.valueOf(deviceValues.get(21));
            this.values[21] = fullscreen ? 1 : 0;

            screenWidth = Integer.valueOf(deviceValues.get(18));
            screenHeight = Integer.valueOf(deviceValues.get(19));
            this.values[18] = screenWidth;
            this.values[19] = screenHeight;

            // Float.valueOf and Integer.valueOf throw NumberFormatException on bad text, and that
            // exception escapes the constructor.
            this.values[4] = Float.valueOf(deviceValues.get(4));
            this.values[5] = Float.valueOf(deviceValues.get(5));
            this.values[6] = Float.valueOf(deviceValues.get(6));
            this.values[7] = Float.valueOf(deviceValues.get(7));
            this.values[8] = Float.valueOf(deviceValues.get(8));

            this.values[10] = Float.valueOf(deviceValues.get(10));
            this.values[11] = Float.valueOf(deviceValues.get(11));

            this.values[20] = Float.valueOf(deviceValues.get(20));
            // Example: far 2, close 6 and multiplier 1 on 1920x1080 give a base of (2+6)/4 = 2.
            // Then 360 < 1080, so blurRadius = 2 * 360/1080 ≈ 0.667. With targetSide at or above
            // the smaller screen side, the base is kept.
            float shortSide = Math.min(screenWidth, screenHeight);
            float targetSide = this.values[20] * 360f;
            blurRadius = (this.values[10] + this.values[11]) / 4f;
            if (targetSide < shortSide) {
                blurRadius *= (targetSide / shortSide);
            }

            this.values[12] = Float.valueOf(deviceValues.get(12));
            this.values[13] = Float.valueOf(deviceValues.get(13));
            this.values[14] = Float.valueOf(deviceValues.get(14));
            this.values[15] = Float.valueOf(deviceValues.get(15));
            this.values[16] = Float.valueOf(deviceValues.get(16));
            this.values[17] = Float.valueOf(deviceValues.get(17));

            this.values[22] = Float.valueOf(deviceValues.get(22));
            // Only a positive value enables adjustment, while strength uses the magnitude, so -2
            // counts as strong but not adjustable.
            adjustable = this.values[22] > 0f;
            adjustmentStrong = Math.abs(this.values[22]) > 1.0f;

            // A substring test: any mode text containing "preview" gives 1, everything else gives
            // 3.
            if (deviceValues.get(23).contains("preview")) {
                m = 1;
            } else {
                m = 3;
            }
            cameraMode = m;
            this.values[23] = m;

            m = deviceValues.get(24).contains("viphoto") ? 1 : 0;
            runMode = m;
            this.values[24] = m;

            this.values[25] = Integer.valueOf(deviceValues.get(25));

            // Frame size is either "<width>x<height>" or a single scale value
            String[] frameSizeText = deviceValues.get(9).split("x");
            // "1280x720" sets width and height and leaves scale at 3. "2.5" sets scale and
            // values[9], with width and height left at 0. More than one "x" returns false after
            // the other fields were already filled in.
            if (frameSizeText.length == 2) {
                width = Integer.valueOf(frameSizeText[0]);
                height = Integer.valueOf(frameSizeText[1]);
            } else {
                if (frameSizeText.length == 1) {
                    scale = Float.valueOf(deviceValues.get(9)).floatValue();
                    this.values[9] = scale;
                } else {
                    return result;
                }
            }

            result = true;
        }

        return result;
    }


    /**
     * Returns list with names of database columns.
     *
     * @return names of database columns
     */
    private static List<String> columnNames() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("device");
        columns.add("alias");
        columns.add("allowed");
        columns.add("focus");
        columns.add("edge");
        columns.add("gamma");
        columns.add("contrast");
        columns.add("glare");
        columns.add("zoom");
        columns.add("far");
        columns.add("close");
        columns.add("blur_cycle");
        columns.add("blur_step");
        columns.add("blur_limit");
        columns.add("original");
        columns.add("copy");
        columns.add("steady");
        columns.add("width");
        columns.add("height");
        columns.add("multiplier");
        columns.add("fullscreen");
        columns.add("adjustment");
        columns.add("camera_mode");
        columns.add("run_mode");
        columns.add("crosshair_mode");

        return columns;
    }


    /**
     * Returns true, when the magnitude of the configured adjustment value is greater than 1.
     *
     * @return true, when a strong adjustment is configured
     */
    public boolean isAdjustmentStrong() {
        return adjustmentStrong;
    }

    /**
     * Fullscreen needs both the configured flag and the caller's flag.
     */
    public boolean isFullscreenAllowed(boolean _cameraMode) {
        return fullscreen && _cameraMode;
    }


    /**
     * Returns true, when the configuration is loaded from the database for current device.
     *
     * @return returns true, when the configuration is loaded from the database for current device
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Returns configuration values as an array of {@link Float} values.
     *
     * @return array of configuration values
     */
    public float[] getValues() {
        // This is the internal array itself, so a caller's writes are seen by every user of the
        // singleton.
        return values;
    }


    /**
     * Returns the computed blur radius.
     *
     * @return computed blur radius
     */
    public float getBlurRadius() {
        return blurRadius;
    }

    /**
     * Returns the runmode configuration item
     *
     * @return runmode as int
     */
    public int getRunMode() {
        return runMode;
    }


    /**
     * Gets current camera mode configuration item
     *
     * @return current camera mode
     */
    public int getCameraMode() {
        return cameraMode;
    }


    /**
     *
     * @return configuration entry id
     */
    public int getConfigId() {
        return configId;
    }


    /**
     * Returns the configured default scale for input frames.
     *
     * @return float for scale for input frames
     */
    public float getScale() {
        return scale;
    }


    /**
     * Returns the configured screen size in pixels.
     *
     * @return screen size object
     */
    public Size getScreenSize() {
        return new Size(screenWidth, screenHeight);
    }


    /**
     * Returns the configured default width of input frames.
     *
     * @return integer value for default width of input frame
     */
    public int getWidth() {
        return width;
    }


    /**
     * Returns the configured default height of input frames.
     *
     * @return integer value for default height of input frame
     */
    public int getHeight() {
        return height;
    }


}
