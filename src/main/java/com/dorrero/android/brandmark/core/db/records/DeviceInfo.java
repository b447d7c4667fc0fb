/*
 * Keeps per-device settings in a static singleton filled from the first row of the "device" table:
 * run count, audio, language, ads, survey answers, storage paths, API key, and backend and
 * location flags. getInstance builds it with the helper passed on the first call. Later calls
 * return the same object and ignore their argument. Each setter changes the field and at once
 * writes that one column back with updateById on the loaded row id. If no full row is read,
 * defaults are used and rowId is -1.
 */
package com.dorrero.android.brandmark.core.db.records;

import android.content.ContentValues;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {

    /**
     * Singleton instance.
     */
    private static DeviceInfo instance = null;
    /**
     * true only when loadDevice read a row with all 17 columns.
     */
    private boolean loaded = false;

    private BrandmarkDatabaseHelper database;
    private boolean audio = false;
    private boolean ads = false;
    private String language = "en";
    private int runCount = 0;
    private boolean useBackend = false;
    private boolean useLocation = false;
    private boolean verbose = false;
    private String apiKey;
    /**
     * The _id of the row that was read. Every write-back targets this id, and it is -1 when
     * nothing was loaded.
     */
    private long rowId;
    private String basePath;
    private String createPath;
    private String scanPath;
    /**
     * Three answers kept as text. Each is "0" after a dismissal or when no row was loaded.
     */
    private String[] surveyAnswers = new String[3];
    /**
     * Held only in memory: loadDevice does not read it, so a new instance starts with it false.
     */
    private boolean surveyDismissed = false;
    private String debugPath = "";
    private int schemaVersion = 1;
    private String downloadPath;
    private String timePath;


    /**
     * Private Singleton class constructor. Loads information from database.
     *
     * @param _database the database helper instance to use
     */
    private DeviceInfo(BrandmarkDatabaseHelper _database) {
        // Paths and key start as empty strings and stay empty when no row is loaded.
        apiKey = "";
        basePath = "";
        createPath = "";
        downloadPath = "";
        scanPath = "";
        timePath = "";
        database = _database;
        loaded = loadDevice();
    }

    /**
     * Gets the single instance of this class.
     *
     * @param _database the database helper instance to use
     * @return {@link DeviceInfo} singleton instance
     */
    public static DeviceInfo getInstance(BrandmarkDatabaseHelper _database) {
        if (instance == null) {
            instance = new DeviceInfo(_database);
        }
        return instance;
    }


    /**
     * Save run count to database
     */
    private void saveRunCount(int _count) {
        ContentValues values = new ContentValues();
        values.put("run_count", String.valueOf(_count));
        database.updateById("device", rowId, values);
    }


    private boolean loadDevice() {
        boolean result = false;
        List<String> columns = columnNames();
        List<String> values = new ArrayList<String>();
        values = database.queryFirstRow("device", columns);
        // Values follow the columnNames order, so index 0 is _id and index 16 is location.
        if (values.size() == columns.size()) {
            // Integer.valueOf throws NumberFormatException if the stored text is not numeric. The
            // parsed value widens to the long rowId.
            rowId = Integer.valueOf(values.get(0));
            runCount = Integer.valueOf(values.get(1));
            audio = Boolean.valueOf(values.get(2));
            language = values.get(3);
            ads = Boolean.valueOf(values.get(4));
            surveyAnswers[0] = values.get(5);
            surveyAnswers[1] = values.get(6);
            surveyAnswers[2] = values.get(7);
            debugPath = values.get(8);
            basePath = values.get(9);
            createPath = values.get(10);
            downloadPath = values.get(11);
            scanPath = values.get(12);
            timePath = values.get(13);
            apiKey = values.get(14);
            useBackend = Boolean.valueOf(values.get(15));
            useLocation = Boolean.valueOf(values.get(16));

            result = true;

        } else {
            rowId = -1;
            audio = false;
            // The fallback language is "na", not the field's "en" default.
            language = "na";
            ads = false;
            runCount = 0;
            surveyAnswers[0] = "0";
            surveyAnswers[1] = "0";
            surveyAnswers[2] = "0";
            useBackend = false;
            useLocation = false;
        }


        return result;
    }


    /**
     * Returns list of database columns.
     *
     * @return list of names of database table columns
     */
    private static List<String> columnNames() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("run_count");
        columns.add("audio");
        columns.add("language");
        columns.add("ads");
        columns.add("survey_answer1");
        columns.add("survey_answer2");
        columns.add("survey_answer3");
        columns.add("debug_path");
        columns.add("base_path");
        columns.add("create_path");
        columns.add("download_path");
        columns.add("scan_path");
        columns.add("time_path");
        columns.add("api_key");
        columns.add("backend");
        columns.add("location");
        return columns;
    }


    /**
     * Returns the schema version.
     *
     * @return schema version
     */
    public int getSchemaVersion() {
        return schemaVersion;
    }


    public void setAudio(boolean _on) {
        audio = _on;
        ContentValues values = new ContentValues();
        values.put("audio", String.valueOf(_on));
        database.updateById("device", rowId, values);
    }


    public void setSurveyAnswers(int[] _answers, boolean _dismissal) {
        // A second dismissal does nothing and writes nothing.
        if (_dismissal && surveyDismissed) return;

        if (_dismissal) {
            surveyDismissed = true;
            for (int i = 0; i < 3; i++) {
                surveyAnswers[i] = "0";
            }
        } else {
            if (_answers == null) return;
            // Needs exactly three answers. A null or wrong-length array returns without changing
            // or writing anything. For example, {2,0,5} becomes "2","0","5".
            if (_answers.length != surveyAnswers.length) return;
            for (int i = 0; i < 3; i++) {
                surveyAnswers[i] = String.valueOf(_answers[i]);
            }
            surveyDismissed = false;
        }
        ContentValues values = new ContentValues();
        values.put("survey_answer1", surveyAnswers[0]);
        values.put("survey_answer2", surveyAnswers[1]);
        values.put("survey_answer3", surveyAnswers[2]);
        database.updateById("device", rowId, values);

    }

    public String getDebugPath() {
        return debugPath;
    }

    public void setChineseLanguage(boolean _chinese) {
        // true gives "zh" and false gives "en", so the "na" fallback is replaced on the first
        // call.
        language = _chinese ? "zh" : "en";
        ContentValues values = new ContentValues();
        values.put("language", language);
        database.updateById("device", rowId, values);
    }


    public void setAdsEnabled(boolean _enabled) {
        ads = _enabled;
        ContentValues values = new ContentValues();
        values.put("ads", String.valueOf(_enabled));
        database.updateById("device", rowId, values);
    }


    public boolean isAudio() {
        return audio;
    }


    public String getLanguage() {
        return language;
    }


    public boolean isAds() {
        return ads;
    }


    /**
     * Run count as decimal text.
     */
    public String getRunCountText() {
        return String.valueOf(runCount);
    }


    public void incrementRunCount() {
        // Pre-increment, so the saved value is the new count: a count of 4 becomes 5 both in
        // memory and in the database.
        saveRunCount(++runCount);
    }


    public boolean isUseBackend() {
        return useBackend;
    }


    public boolean isUseLocation() {
        return useLocation;
    }


    public boolean isVerbose() {
        return verbose;
    }


    public String getBasePath() {
        return basePath;
    }


    public String getApiKey() {
        return apiKey;
    }


    public String getScanPath() {
        return scanPath;
    }


    public String getCreatePath() {
        return createPath;
    }

}
