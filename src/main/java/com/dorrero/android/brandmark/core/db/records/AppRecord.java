/*
 * Holds one application record (IDs, seven feature flags, five image strings and a date text) and
 * moves it to and from the "app" table through BrandmarkDatabaseHelper. save clears that table and
 * inserts the current fields, writing ints and booleans as text. load reads the first row back in
 * the same column order and converts the text again. Date checks parse the stored text on every
 * call rather than keeping a Date. The copy constructor copies the scalar fields but no helper, so
 * a later save or load must be given one.
 */
package com.dorrero.android.brandmark.core.db.records;

import android.content.ContentValues;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class AppRecord {


    /**
     * Written to the app_id column as decimal text by save and read back with Integer.valueOf by
     * load.
     */
    private int appId;
    private int userId;
    /**
     * All seven flags are saved as "true" or "false" by String.valueOf and read with
     * Boolean.valueOf, so any other stored text reads back as false.
     */
    private boolean prodDist;
    private boolean marketDist;
    private boolean barcode;
    private boolean doculock;
    private boolean marketing;
    private boolean survey;
    private boolean audio;
    private String topLogo;
    private String scnBtn;
    private String recsBtn;
    private String welcomeImg;
    private String optLogo;
    /**
     * Kept as raw text. getDate and isDateBefore see a date only when it matches the "yyyy-MM-dd
     * HH:mm:ss" pattern used by parseDateTime.
     */
    private String dateText;

    private Vector<Row> rows;
    private BrandmarkDatabaseHelper database;
    /**
     * Set to false at the start of load and to true only after a full 16-value row is read. The
     * copy constructor sets it to true directly.
     */
    private boolean loaded;

    // Empty constructor
    public AppRecord() {

        dateText = null;
        topLogo = null;
        scnBtn = null;
        recsBtn = null;
        welcomeImg = null;
        optLogo = null;
        rows = new Vector<Row>();

        database = null;
    }


    // Copy constructor
    public AppRecord(AppRecord _app) {

        // The string setters ignore null, so a null field in the source leaves this copy's field
        // at its default null.
        setDateText(_app.getDateText());
        setTopLogo(_app.getTopLogo());
        setScnBtn(_app.getScnBtn());
        setRecsBtn(_app.getRecsBtn());
        setWelcomeImg(_app.getWelcomeImg());
        setOptLogo(_app.getOptLogo());
        prodDist = _app.isProdDist();
        marketDist = _app.isMarketDist();
        barcode = _app.isBarcode();
        doculock = _app.isDoculock();
        marketing = _app.isMarketing();
        survey = _app.isSurvey();
        audio = _app.isAudio();
        setAppId(_app.getAppId());
        setUserId(_app.getUserId());

        // The copy is not tied to a helper; pass one to save or load to persist or refresh it.
        database = null;

        loaded = true;

    }


    // Constructor that loads from database.
    public AppRecord(BrandmarkDatabaseHelper _database) {

        // With a helper the fields come from the first "app" row. If that read fails, they keep
        // their Java defaults and loaded stays false.
        if (_database != null) {
            database = _database;
            load(database);
        } else {
            dateText = null;
            topLogo = null;
            scnBtn = null;
            recsBtn = null;
            welcomeImg = null;
            optLogo = null;
            rows = new Vector<Row>();

            database = null;

        }


    }

    private Date parseDateTime(String _text) {
        Date parseDate;
        // SQL-style datetime text. Locale.US keeps parsing the same whatever the device locale is.
        String date_format_SQL = "yyyy-MM-dd HH:mm:ss";
        if (_text != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(date_format_SQL, Locale.US);
            try {
                parseDate = sdf.parse(_text);
            } catch (ParseException pex) {
                parseDate = null;
            }
        } else {
            parseDate = null;
        }
        return parseDate;
    }


    public Date getDate() {
        if (dateText != null) {
            // Parses on each call, so a change to dateText shows in the next result at once.
            return parseDateTime(dateText);
        } else {
            return null;
        }
    }


    public void setUserId(int _id) {
        userId = _id;
    }





    public void setProdDist(boolean _distChain) {
        prodDist = _distChain;
    }



    public boolean save(BrandmarkDatabaseHelper _database) {
        boolean result = false;
        if (_database != null) {
            database = _database;
            // The table is cleared through the helper before the insert. load reads back only the
            // first row.
            database.clearTable("app");
            ContentValues values = new ContentValues();
            values.put("app_id", String.valueOf(appId));
            values.put("user_id", String.valueOf(userId));
            values.put("top_logo", topLogo);
            values.put("scn_btn", scnBtn);
            values.put("recs_btn", recsBtn);
            values.put("welcome_img", welcomeImg);
            values.put("opt_logo", optLogo);
            // Booleans become "true" or "false" here, which matches the Boolean.valueOf parsing in
            // load.
            values.put("prod_dist", String.valueOf(prodDist));
            values.put("market_dist", String.valueOf(marketDist));
            values.put("barcode", String.valueOf(barcode));
            values.put("doculock", String.valueOf(doculock));
            values.put("marketing", String.valueOf(marketing));
            values.put("survey", String.valueOf(survey));
            values.put("audio", String.valueOf(audio));
            values.put("date", dateText);
            database.insert("app", values);
            // true whenever a non-null helper is given; the result of insert is not checked.
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A null argument is rejected with false and keeps the previous text.
     */
    public boolean setDateText(String _dateText) {
        boolean result = false;
        if (_dateText != null) {
            dateText = _dateText;
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public String getDateText() {
        return dateText;
    }


    public void setAppId(int _app) {
        appId = _app;
    }

    public void load(BrandmarkDatabaseHelper _database) {
        // Reset first so that a missing helper or a short row leaves loaded false.
        loaded = false;
        if (_database != null) {
            List<String> columns = new ArrayList<String>();
            columns.add("_id");
            columns.add("app_id");
            columns.add("user_id");
            columns.add("top_logo");
            columns.add("scn_btn");
            columns.add("recs_btn");
            columns.add("welcome_img");
            columns.add("opt_logo");
            columns.add("prod_dist");
            columns.add("market_dist");
            columns.add("barcode");
            columns.add("doculock");
            columns.add("marketing");
            columns.add("survey");
            columns.add("audio");
            columns.add("date");
            List<String> values = new ArrayList<String>();
            // Values come back in the order of the columns list. Index 0 is _id, which is read but
            // not stored.
            values = _database.queryFirstRow("app", columns);
            // 16 is the number of requested columns. Any other size, such as an empty result from
            // an empty table, leaves every field unchanged.
            if (values.size() == 16) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, and that
                // exception leaves load with loaded still false.
                appId = Integer.valueOf(values.get(1));
                userId = Integer.valueOf(values.get(2));
                topLogo = values.get(3);
                scnBtn = values.get(4);
                recsBtn = values.get(5);
                welcomeImg = values.get(6);
                optLogo = values.get(7);
                prodDist = Boolean.valueOf(values.get(8));
                marketDist = Boolean.valueOf(values.get(9));
                barcode = Boolean.valueOf(values.get(10));
                doculock = Boolean.valueOf(values.get(11));
                marketing = Boolean.valueOf(values.get(12));
                survey = Boolean.valueOf(values.get(13));
                audio = Boolean.valueOf(values.get(14));
                dateText = values.get(15);

                loaded = true;
            }
        }
    }


    public void setMarketDist(boolean _distChain) {
        marketDist = _distChain;
    }


    /**
     * Like the other string setters: returns false and keeps the old value when given null,
     * otherwise stores the text as given.
     */
    public boolean setTopLogo(String _url) {
        boolean result = false;
        if (_url != null) {
            try {
                topLogo = _url;
                result = true;
            } catch (Exception except) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    public int getUserId() {
        return userId;
    }


    public void setBarcode(boolean _barcodes) {
        barcode = _barcodes;
    }


    public boolean setScnBtn(String _url) {
        boolean result = false;
        if (_url != null) {
            try {
                scnBtn = _url;
                result = true;
            } catch (Exception except) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    public int getAppId() {
        return appId;
    }


    public void setDoculock(boolean _docs) {
        doculock = _docs;
    }


    public boolean setRecsBtn(String _url) {
        boolean result = false;
        if (_url != null) {
            try {
                recsBtn = _url;
                result = true;
            } catch (Exception except) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    public void setMarketing(boolean _mkting) {
        marketing = _mkting;
    }


    public boolean isProdDist() {
        return prodDist;
    }


    public boolean setWelcomeImg(String _url) {
        boolean result = false;
        if (_url != null) {
            try {
                welcomeImg = _url;
                result = true;
            } catch (Exception except) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    public void setSurvey(boolean _survey) {
        survey = _survey;
    }


    public boolean isMarketDist() {
        return marketDist;
    }


    public boolean setOptLogo(String _url) {
        boolean result = false;
        if (_url != null) {
            try {
                optLogo = _url;
                result = true;
            } catch (Exception except) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    public void setAudio(boolean _audio) {
        audio = _audio;
    }


    public boolean isBarcode() {
        return barcode;
    }

    /**
     * Compares the stored date with the argument. If the argument is null or unparsable, the
     * result is false. If the argument is valid but the stored date is missing or unparsable, the
     * result is true. Otherwise the result is true only when the stored date is strictly earlier.
     */
    public boolean isDateBefore(String _date) {
        boolean result = false;
        Date before = parseDateTime(_date);
        if (before == null) return result;

        Date after = getDate();
        if (after != null) {
            try {
                // Strict comparison: equal timestamps give false.
                result = after.before(before);
            } catch (NullPointerException npe) {
                result = false;
            }
        } else {
            // A record with no usable date counts as earlier than any valid argument.
            result = true;
        }
        return result;
    }


    public boolean isDoculock() {
        return doculock;
    }


    public boolean isMarketing() {
        return marketing;
    }


    public boolean isSurvey() {
        return survey;
    }


    public boolean isAudio() {
        return audio;
    }


    public String getTopLogo() {
        return topLogo;
    }


    public String getScnBtn() {
        return scnBtn;
    }


    public String getRecsBtn() {
        return recsBtn;
    }


    public String getWelcomeImg() {
        return welcomeImg;
    }


    public String getOptLogo() {
        return optLogo;
    }


}
