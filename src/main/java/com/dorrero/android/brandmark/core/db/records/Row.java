package com.dorrero.android.brandmark.core.db.records;

import java.util.Hashtable;

/**
 * Class for storing string values from a table row, using the table column names, for accessing
 * the value for an instance.
 *
 */
public class Row {

    /**
     * Values for each column of the table.
     */
    private Hashtable<String, String> values = new Hashtable<String, String>();

    /**
     * Constructor for an empty column set, that will contain
     * all of the string values of a row, keyed by their column names.
     */
    public Row() {
        // A new row already holds an "_id" entry, so getValue("_id") finds a stored value before
        // any put.
        values.put("_id", "");
    }


    /**
     * Retrieve value associated with key. Returns an empty string when the key is not found.
     *
     * @param _key table column name for lookup
     * @return the table value associated with the key
     */
    public String getValue(String _key) {
        String returnValue;
        returnValue = values.get(_key);
        if (returnValue != null) {
            return returnValue;
        } else {
            return "";
        }
    }


    /**
     * Insert a value associated with key.
     *
     * @param _key table column name for lookup
     * @param _value the table value associated with the key
     */
    public void putValue(String _key, String _value) {
        // Hashtable throws NullPointerException for a null key or value.
        values.put(_key, _value);
        return;
    }


    /**
     * Verify whether a value is stored with the given column name.
     *
     * @param _key table column name for lookup
     * @param _value the table value to search for match with
     * @return true, when a value stored for the key matches the passed value
     */
    public boolean matches(String _key, String _value) {
        String returnValue;
        returnValue = values.get(_key);
        if (returnValue != null) {
            // An absent key never matches, even though getValue reports it as an empty string. A
            // null _value never matches, and a null _key throws.
            return returnValue.equals(_value);
        } else {
            return false;
        }
    }



}
