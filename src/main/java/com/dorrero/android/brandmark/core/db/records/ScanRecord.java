/*
 * Holds one scan as a table of column name to string value and carries it between location data,
 * the database helper and the bundle and map forms callers use. A record is filled through
 * putValue, applyLocation and stampNow. Then save inserts it and stores the new row id under _id.
 * The static column lists decide which columns each query reads, and allColumns also decides the
 * insert order. markSent and updateLocation later update the same row by that id. toFullBundle,
 * toSummaryBundle and toMap convert the values for callers.
 */
package com.dorrero.android.brandmark.core.db.records;

import android.content.ContentValues;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class ScanRecord {
    public static String dateColumn     = "scan_date";
    public static String timeColumn     = "scan_time";
    public static String resultColumn   = "scan_result";
    public static String sentColumn     = "scan_sent"; // yes or no

    public static String decision1Column = "auth_decision1";
    public static String decision2Column = "auth_decision2";
    public static String decision3Column = "auth_decision3";

    public static String marketIdColumn  = "market_id";
    public static String productIdColumn = "product_id";

    public static String longitudeColumn = "longitude";
    public static String latitudeColumn  = "latitude";
    public static String addressColumn   = "address";

    public static String acquiredImageColumn = "acquired_image";
    public static String decodedImageColumn  = "decoded_image";
    public static String doculokImageColumn  = "doculok_image";

    public static String barcodeColumn   = "barcode_number";

    /**
     * Values of the sent column; markSent and ScanManager.markAllSent write the literal YES
     * directly.
     */
    private static String yesValue = "YES";
    private static String noValue  = "NO";

    /**
     * Equals the entry count of allColumns; save refuses a record until the table holds seventeen
     * entries, which with the constructor's _id means sixteen more.
     */
    private final int maxFieldCount = 17;
    /**
     * Insert result that save treats as a failure.
     */
    private int  invalidId = -1;

    private final String tableName = "ScanInfo";

    /**
     * Zero until save succeeds. The bundle methods return null when it is -1 and otherwise
     * overwrite it from _id.
     */
    private long     rowId;
    private boolean  locationSet = false;

    /**
     * Highest priority accepted by applyLocation so far; it starts at 0, so a first call with
     * priority 0 is accepted.
     */
    private int bestPriority = 0;

    /**
     * Hashtable rejects null keys and values, so putValue with a null value throws
     * NullPointerException.
     */
    private Hashtable<String, String> values = new Hashtable<String, String>();

    public ScanRecord() {
        // _id starts as an empty string so that it counts toward the field total in save; save
        // replaces it with the real id.
        this.values.put("_id", "");
    }

    /**
     * The return value says whether an address was applied, and applyLocation stores it as
     * locationSet.
     */
    private boolean applyAddress(Address address) {
        if (address == null) {
            // Clear out value, we'll need to udpate this one later
            this.values.put(ScanRecord.addressColumn, "");
            // An empty address plus the fixed market code XZ leave the row eligible for a later
            // address lookup by ScanManager.loadLocations.
            this.values.put(ScanRecord.marketIdColumn, "XZ");
            return false;
        } else {
            // Apply market id value
            final String marketId = address.getCountryCode();
            // A missing country code, or one shorter than two characters, falls back to XZ.
            this.values.put(ScanRecord.marketIdColumn, (marketId != null && marketId.length()>1)?marketId:"XZ");
        }

        // Full address retrieval
        if ((address.getFeatureName() != null) && (address.getFeatureName().length() > 5))
            this.values.put(ScanRecord.addressColumn, address.getFeatureName());
        else {
            // Used when the feature name is missing or five characters or shorter. Every address
            // line is joined with a trailing space, so lines A and B give "A B ". With no lines
            // the index limit is -1 and the address becomes empty.
            StringBuilder addressLine = new StringBuilder();

            for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i)
                addressLine.append(address.getAddressLine(i)).append(" ");

            this.values.put(ScanRecord.addressColumn, addressLine.toString());
        }

        return true;
    }

    static String idColumn() {
        return "_id";
    }
    static String getSentColumn() { return ScanRecord.sentColumn; }

    /**
     * The order matters: save inserts by position and skips index 0, so _id must stay first and
     * the list must keep seventeen entries.
     */
    static List<String> allColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add(ScanRecord.productIdColumn);
        columns.add(ScanRecord.marketIdColumn);
        columns.add(ScanRecord.resultColumn);
        columns.add(ScanRecord.dateColumn);
        columns.add(ScanRecord.timeColumn);
        columns.add(ScanRecord.sentColumn);
        columns.add(ScanRecord.decision1Column);
        columns.add(ScanRecord.decision2Column);
        columns.add(ScanRecord.decision3Column);
        columns.add(ScanRecord.longitudeColumn);
        columns.add(ScanRecord.latitudeColumn);
        columns.add(ScanRecord.addressColumn);
        columns.add(ScanRecord.acquiredImageColumn);
        columns.add(ScanRecord.decodedImageColumn);
        columns.add(ScanRecord.doculokImageColumn);
        columns.add(ScanRecord.barcodeColumn);
        return columns;
    }

    /**
     * Columns read for the queue that ScanManager builds in sentMode.
     */
    static List<String> summaryColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add(ScanRecord.resultColumn);
        columns.add(ScanRecord.dateColumn);
        columns.add(ScanRecord.timeColumn);
        columns.add(ScanRecord.longitudeColumn);
        columns.add(ScanRecord.latitudeColumn);
        columns.add(ScanRecord.addressColumn);
        columns.add(ScanRecord.acquiredImageColumn);
        return columns;
    }

    /**
     * Columns read for the queue that ScanManager builds in unsentMode.
     */
    static List<String> unsentColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add(ScanRecord.resultColumn);
        columns.add(ScanRecord.dateColumn);
        columns.add(ScanRecord.timeColumn);
        columns.add(ScanRecord.longitudeColumn);
        columns.add(ScanRecord.latitudeColumn);
        columns.add(ScanRecord.addressColumn);
        columns.add(ScanRecord.sentColumn);
        return columns;
    }

    /**
     * Same order as the id, latitude and longitude fields that ScanManager.loadLocations parses.
     */
    static List<String> locationColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add(ScanRecord.latitudeColumn);
        columns.add(ScanRecord.longitudeColumn);
        return columns;
    }

    public static String getNoValue() { return ScanRecord.noValue; }

    public long getRowId() { return this.rowId; }

    /**
     * A missing key reads as an empty string, never null.
     */
    public String getValue(String field) {
        String value = this.values.get(field);
        if(value == null)
            value = "";
        return value;
    }

    public void putValue(String field, String value) {
        this.values.put(field, value);
    }

    /**
     * Accepts a fix only when priority is at least the best applied so far, so equal priorities
     * overwrite. For example, after priority 2, a priority 1 call returns false. A null location
     * changes nothing unless priority is 0, where it writes the placeholders "0", "0", an empty
     * address and XZ. bestPriority advances only when a fix is stored.
     */
    public boolean applyLocation(Location location, Address address, int priority) {
        if (priority < this.bestPriority)
            return false;

        if (location == null) {
            // We intialize location values with empty defaults
            if (priority == 0) {
                this.values.put(ScanRecord.latitudeColumn, "0");
                this.values.put(ScanRecord.longitudeColumn, "0");
                this.values.put(ScanRecord.addressColumn, "");
                this.values.put(ScanRecord.marketIdColumn, "XZ");
            }
            return false;
        }

        // Grab latitude and longitude
        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());

        if (lat.length() == 0 || lng.length() == 0 || lat.contains("null") || lng.contains("null")) {
            return false;
        }

        // Store latitude and longitude values
        this.values.put(ScanRecord.latitudeColumn, lat);
        this.values.put(ScanRecord.longitudeColumn, lng);

        // locationSet is false when the address was null, which makes ScanManager.addScan queue
        // the row for a later address.
        this.locationSet = this.applyAddress(address);
        this.bestPriority = priority;
        return true;
    }

    /**
     * Fails without touching the database unless all seventeen entries are present.
     */
    public boolean save(BrandmarkDatabaseHelper dbHelper) {

        if(this.values.size() != this.maxFieldCount) {
            return false;
        }

        // Save record using provided database helper
        ContentValues insertRecord = new ContentValues();
        List<String> columns = ScanRecord.allColumns();

        try {
            // Apply all values except id, we let database set this one
            for(int i = 1; i < this.values.size(); i++) {
                insertRecord.put(columns.get(i), this.values.get(columns.get(i)));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

        this.rowId = dbHelper.insert("scans", insertRecord);

        if(this.rowId == this.invalidId) {
            return false;
        }

        // Set the newly set id into our values hash table
        this.values.put("_id", String.valueOf(this.rowId));

        return true;
    }

    /**
     * Updates only the sent column of the row named by _id. It returns true only when exactly one
     * row changed, and false when no helper is given.
     */
    public boolean markSent(BrandmarkDatabaseHelper dbHelper) {
        if(dbHelper == null) {
            return false;
        }

        // Save record using provided database helper
        ContentValues updateRecord = new ContentValues();
        updateRecord.put(ScanRecord.sentColumn, "YES");
        int result = dbHelper.updateByKey("scans", this.values.get("_id"), updateRecord);
        if(result == 1)
            return true;
        return false;
    }

    /**
     * Rewrites the coordinates and address of the stored row, with the same one-row success rule
     * as markSent.
     */
    public boolean updateLocation(BrandmarkDatabaseHelper dbHelper) {

        if(dbHelper == null) {
            return false;
        }

        // Save record using provided database helper
        ContentValues updateRecord = new ContentValues();
        try {
            updateRecord.put(ScanRecord.longitudeColumn, this.values.get(ScanRecord.longitudeColumn));
            updateRecord.put(ScanRecord.latitudeColumn, this.values.get(ScanRecord.latitudeColumn));
            updateRecord.put(ScanRecord.addressColumn, this.values.get(ScanRecord.addressColumn));
        } catch (NullPointerException e) {
            return false;
        }
        int result = dbHelper.updateByKey("scans", this.values.get("_id"), updateRecord);
        if(result == 1)
            return true;
        return false;
    }

    /**
     * Stamps the current time as separate UTC date (yyyy-MM-dd) and time (HH:mm:ss) strings;
     * Locale.US keeps the digits ASCII whatever the device locale. On any exception both are set
     * to empty strings, so the field count for save is still met.
     */
    public void stampNow() {
        try {
            Date date = new Date();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateTxt = dateFormat.format(date);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeTxt = timeFormat.format(date);

            this.values.put(ScanRecord.dateColumn, dateTxt);
            this.values.put(ScanRecord.timeColumn, timeTxt);
        } catch (Exception e) {
            this.values.put(ScanRecord.dateColumn, "");
            this.values.put(ScanRecord.timeColumn, "");
        }
    }

    public boolean isLocated() {
        return this.locationSet;
    }

    /**
     * Returns null when rowId is -1 or when the result, acquired image or decoded image is
     * missing; the other fields are copied as they are.
     */
    public Bundle toFullBundle() {
        Bundle scanBundle = new Bundle();
        String  field;

        if(this.rowId == -1) {
            return null;
        }

        field = this.values.get(resultColumn);
        if(field == null) {
            return null;
        }
        String resultText = field;

        field = this.values.get(acquiredImageColumn);
        if(field == null) {
            return null;
        }
        String acquiredImage = field;

        field = this.values.get(decodedImageColumn);
        if(field == null) {
            return null;
        }
        String decodedImage = field;

        String timeText = this.values.get(timeColumn);
        String dateText = this.values.get(dateColumn);

        String longitudeText = this.values.get(longitudeColumn);

        String latitudeText = this.values.get(latitudeColumn);

        String addressText = this.values.get(addressColumn);

        // Record id always last
        field = this.values.get("_id");
        // rowId is refreshed from _id, so the field follows whatever that entry holds.
        this.rowId = Long.valueOf(field);

        scanBundle.putLong("id", this.rowId);
        scanBundle.putString("visible", acquiredImage);
        scanBundle.putString("decoded", decodedImage);
        // Result code 3 stays 3 and anything else becomes -3; for example "1" gives -3.
        scanBundle.putInt("result", Integer.valueOf(resultText)==3?3:-3);
        scanBundle.putString("time", timeText);
        scanBundle.putString("date", dateText);
        scanBundle.putDouble("longitude", Double.valueOf(longitudeText));
        scanBundle.putDouble("latitude", Double.valueOf(latitudeText));
        scanBundle.putString("address", addressText);
        return scanBundle;
    }

    public Bundle toSummaryBundle() {
        Bundle scanBundle = new Bundle();
        String  field;

        if(this.rowId == -1) {
            return null;
        }

        field = this.values.get(resultColumn);
        if(field == null) {
            return null;
        }
        String resultText = field;

        // Joined as "date time"; a missing part shows up as the text null.
        String dateText = this.values.get(dateColumn) + " " + this.values.get(timeColumn);

        String addressText = this.values.get(addressColumn);

        // Record id always last
        field = this.values.get("_id");
        this.rowId = Long.valueOf(field);

        scanBundle.putLong("id", this.rowId);
        scanBundle.putInt("result", Integer.valueOf(resultText)==3?3:-3);
        scanBundle.putString("date", dateText);
        scanBundle.putString("address", addressText);

        return scanBundle;
    }

    /**
     * Upload form of the record. Result 3 is sent as "0" and any other value as "1", the opposite
     * sign of the bundles' 3/-3. Missing columns map to null. An exception stops the filling and
     * returns the entries added so far.
     */
    public Map<String, String> toMap() {
        Map<String,String> scanInfo = new HashMap<String,String>();
        try {
            scanInfo.put(ScanRecord.resultColumn, (Objects.equals(this.values.get(ScanRecord.resultColumn), String.valueOf(3)))? "0":"1");
            scanInfo.put(ScanRecord.decision1Column, this.values.get(ScanRecord.decision1Column));
            scanInfo.put(ScanRecord.decision2Column, this.values.get(ScanRecord.decision2Column));
            scanInfo.put(ScanRecord.decision3Column, this.values.get(ScanRecord.decision3Column));
            scanInfo.put(ScanRecord.marketIdColumn, this.values.get(ScanRecord.marketIdColumn));
            scanInfo.put(ScanRecord.productIdColumn, this.values.get(ScanRecord.productIdColumn));
            scanInfo.put(ScanRecord.longitudeColumn, this.values.get(ScanRecord.longitudeColumn));
            scanInfo.put(ScanRecord.latitudeColumn, this.values.get(ScanRecord.latitudeColumn));
            scanInfo.put(ScanRecord.dateColumn, this.values.get(ScanRecord.dateColumn));
            scanInfo.put(ScanRecord.timeColumn, this.values.get(ScanRecord.timeColumn));
            scanInfo.put(ScanRecord.acquiredImageColumn, this.values.get(ScanRecord.acquiredImageColumn));
            scanInfo.put(ScanRecord.decodedImageColumn, this.values.get(ScanRecord.decodedImageColumn));
            scanInfo.put(ScanRecord.doculokImageColumn, this.values.get(ScanRecord.doculokImageColumn));
            scanInfo.put(ScanRecord.barcodeColumn, this.values.get(ScanRecord.barcodeColumn));
        } catch (Exception e) {
        }
        return scanInfo;
    }
}
