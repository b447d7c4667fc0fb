/*
 * Loads a template row by id and decodes its four rotation strings into byte arrays, each with its
 * width and height. loadTemplate must succeed before getRotationBytes, getWidth and getHeight
 * return data; before that they give null and 0. Rotation index 0 to 3 selects the rotation0,
 * rotation90, rotation180 and rotation270 columns. The byte arrays and raw strings are static,
 * while widths and heights belong to the single instance that getInstance returns.
 */
package com.dorrero.android.brandmark.core.db.records;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TemplateStore {
	private final String        tableName = "brandmark-TEMPLATE";
	private final int           columnCount = 6;
	private static TemplateStore instance;
	
	private static byte[]	     rotation0Bytes;
    private static byte[]	     rotation90Bytes;
    private static byte[]	     rotation180Bytes;
    private static byte[]	     rotation270Bytes;

    /**
     * Scratch slots for the undecoded strings; queryTemplate fills them before decoding and nulls
     * them afterwards.
     */
    private static String[]      rawRows = new String[4];
    private        int[]         widths = new int[4];
    private        int[]         heights = new int[4];
    private        int[]         sizes = new int[4];

    private BrandmarkDatabaseHelper database;

	/**
	 * Only the first call creates the instance; the helper passed on later calls is ignored.
	 */
	public static TemplateStore getInstance(BrandmarkDatabaseHelper dbHelper) {
		if(instance == null) {
			instance = new TemplateStore(dbHelper);
		}
		return instance;
	}

	private TemplateStore(BrandmarkDatabaseHelper dbHelper) {
        database = dbHelper;
	}
	
	private List<String> templateColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("icon");
		columns.add("rotation0");
		columns.add("rotation90");
		columns.add("rotation180");
		columns.add("rotation270");
		return columns;
	}

    /**
     * Width and height are stored even when the value count is wrong, and in that case the result
     * is null. For example, "2,2,10,20,30,40" gives width 2, height 2 and four bytes, while
     * "2,2,10" gives null. A non-numeric value throws NumberFormatException out of loadTemplate.
     */
    private byte[] decodeRotation(int rotation) {
        byte[] rotationBytes = null;
        // Comma separated: width, height, then width * height pixel values
        String[] rotationValues = rawRows[rotation].split(",");
        if (rotationValues.length > 2) {
            widths[rotation] = Integer.valueOf(rotationValues[0]);
            heights[rotation] = Integer.valueOf(rotationValues[1]);
            sizes[rotation] = widths[rotation] * heights[rotation];

            if(rotationValues.length == (sizes[rotation] + 2)   ) {
                rotationBytes = new byte[sizes[rotation]];
                // Subtracting 256 keeps the low eight bits, so the byte equals a plain cast: 200
                // becomes -56 either way.
                for (int i = 0; i < rotationBytes.length; i++)
                    rotationBytes[i] = (byte) (Integer.valueOf(rotationValues[i + 2]) - 256);
            }
        }
        return rotationBytes;
    }
	
	/**
	 * Ids of zero or below are rejected without a query. The helper's result is read as one row of
	 * six values in templateColumns order, so indices 2 to 5 are the rotation strings.
	 */
	private boolean queryTemplate(int templateId) {
		List<String> rows = null;
		if(templateId <= 0) {
			return false;
		}

		List<String> columns = this.templateColumns();
		rows = this.database.queryRowsWhere("template", columns, columns.get(0), String.valueOf(templateId));
		
		// If no rows returned then it's an error
		if(rows.isEmpty() || rows.size() != columnCount)
			return false;

        rawRows[0] = rows.get(2);
        rawRows[1] = rows.get(3);
        rawRows[2] = rows.get(4);
        rawRows[3] = rows.get(5);

        // Each decode replaces the previous template's data, even when it returns null.
        rotation0Bytes = this.decodeRotation(0);
        rotation90Bytes = this.decodeRotation(1);
        rotation180Bytes = this.decodeRotation(2);
        rotation270Bytes = this.decodeRotation(3);

        rawRows[0] = null;
        rawRows[1] = null;
        rawRows[2] = null;
        rawRows[3] = null;

        return true;
    }

	public boolean loadTemplate(int templateId) {
		return this.queryTemplate(templateId);
	}

	/**
	 * Any index outside 0 to 3 gives null.
	 */
	public byte[] getRotationBytes(int rotation) {
        byte[] rotationBytes = null;
        switch (rotation) {
            case 0:
                rotationBytes = rotation0Bytes;
                break;
            case 1:
                rotationBytes = rotation90Bytes;
                break;
            case 2:
                rotationBytes = rotation180Bytes;
                break;
            case 3:
                rotationBytes = rotation270Bytes;
                break;
        }
        return rotationBytes;
    }

    /**
     * An index outside 0 to 3 gives 0.
     */
    public int getHeight(int rotation) {
        if(rotation >= 0 && rotation < 4)
            return heights[rotation];
        return 0;
    }

    public int getWidth(int rotation) {
        if(rotation >= 0 && rotation < 4)
            return widths[rotation];
        return 0;
    }
}
