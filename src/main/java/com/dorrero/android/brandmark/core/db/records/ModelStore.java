package com.dorrero.android.brandmark.core.db.records;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class for accessing model information from the database. Loads the information, and provides
 * access to it, from other classes.
 * The model data is assembled from its segments, see {@link #lookupSegment(String, String)}.
 * This class maintains a reference to a single instance of the database helper class {@link BrandmarkDatabaseHelper},
 * to do its work.
 *
 */
public class ModelStore {

    /**
     * Instance of this ModelStore object.
     */
    private static  ModelStore instance;
    /**
     * Database for accessing the model records.
     */
    private BrandmarkDatabaseHelper database;
    /**
     * Name of this model store.
     */
    private final String name = "brandmark-MODELS";
    /**
     * The number of field values loaded from the database.
     */
    private final int columnCount = 4;

    /**
     * Current model id
     */
    private int rowId;

    /**
     * Block value of the current model.
     */
    private int block;

    /**
     * Row value of the current model.
     */
    private int row;

    /**
     * Glossy flag of the current model.
     */
    private boolean glossy;



    private int currentIndex = -1;

    /**
     * Model block segment contents.
     */
    private static String segments;


    private String scoreColumn = "accuracy";
    /**
     * Maximum size of a segment, in bytes. (512KiB)
     */
    private final int maxSize = 512 * 1024;


    /**
     * Private Singleton class constructor.
     *
     * @param _database the database helper instance to use
     */
    private ModelStore(BrandmarkDatabaseHelper _database) {
        database = _database;
        // segments is static, so this reset affects every reader. getInstance makes it run only
        // once.
        segments = "";
    }

    /**
     * Gets the single instance of this class.
     *
     * @param _database the database helper instance to use
     * @return {@link ModelStore} singleton instance
     */
    public static ModelStore getInstance(BrandmarkDatabaseHelper _database) {
        if (instance == null) {
            instance = new ModelStore(_database);
        }
        return instance;
    }


    /**
     * Looks up the contents of the segment with the given identifier for the given model.
     *
     * @param _identifier segment identifier field value
     * @param _model model field value
     * @return segment contents, or null when not found
     */
    private String lookupSegment(String _identifier, String _model) {
        String segment = null;
        // Matches both the segment id and the model key, so only segments of this model are read.
        String selection = idColumn() + "='" + _identifier + "'" + " AND model=" + "'" + _model + "'";
        segment = database.queryValue("model_segments", "segment", selection, 0);
        return segment;
    }

    /**
     * Loads the model with the given id from the table named by the score column.
     *
     * @return true, when successful.
     */
    private boolean loadModel(int _id) {
        boolean result = false;

        // Ids of 0 or less are refused without a query, leaving the previous model's fields as
        // they were.
        if (_id <= 0) {
            return result;
        }

        List<String> columns = columnNames();
        List<String> values = new ArrayList<String>();
        String whereValue = String.valueOf(_id);
        // scoreColumn names the table queried, "accuracy" or "quality".
        values = database.queryRowsWhere(scoreColumn, columns, columns.get(0), whereValue);
        if ((values.isEmpty()) || (values.size() != columnCount)) {
            return result;
        }

        // Cleared before assembly, so a failed assembly leaves segments empty while block, row and
        // glossy still hold the previous model.
        segments = "";
        // Example: id 7 looked up by accuracy gives the model key "accuracy_7".
        String selectionValue = scoreColumn + "_" + values.get(0);
        String selection = "model" + "=" + "'" + selectionValue + "'";
        List<String> identifiers = new ArrayList<String>();
        identifiers = database.queryColumnList("model_segments", idColumn(), selection, 0);
        // Segments are joined in the order the identifier list is returned. A segment that is not
        // found is skipped rather than failing the load.
        for(String id : identifiers) {
            String segment = lookupSegment(id, selectionValue);
            if(segment != null) {
                segments = segments + segment;
            }
        }

        // No segment text at all counts as not found.
        if(!segments.isEmpty()){
            rowId = Integer.valueOf(values.get(0));
            result = true;
            block = Integer.valueOf(values.get(1));
            row = Integer.valueOf(values.get(2));
            glossy = Boolean.valueOf(values.get(3));
        }

        return result;
    }




    /**
     * Returns name of index column.
     *
     * @return name of the index column
     */
    private String idColumn() {
        return "_id";
    }


    /**
     * Returns list with names of database columns.
     *
     * @return names of database columns
     */
    private List<String> columnNames() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("block");
        columns.add("row");
        columns.add("glossy");
        return columns;
    }


    /**
     * Returns the segment data for current model.
     *
     * @return segment data using a {@link String} object.
     */
    public String getSegments() {
        return segments;
    }


    /**
     * Locates a model for the given block.
     *
     * Notes:
     * Supports matching by accuracy and by quality:
     * if 'quality' is true, then match by quality otherwise match by accuracy
     *
     * @return true, when the model has been found for the given block.
     */
    public boolean findModel(int _block, boolean _quality) {
        // The chosen table stays selected even when the load fails.
        scoreColumn = _quality ? "quality" : "accuracy";
        return loadModel(_block);
    }


    public int getBlock() {
        return block;
    }
    public int getRow() {
        return row;
    }
    public boolean isGlossy() {
        return glossy;
    }


}
