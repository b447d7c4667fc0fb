/*
 * Lists the titles in the viphoto table and loads one photo's settings and correction entries on
 * demand. The constructor reads all titles, and loaded stays false when there are none; fetchPhoto
 * and getTitles then return nothing. loadPhoto fills the keypoint, descriptor and face strings,
 * the scalar settings and the corrections list that the indexed getters read. Those strings, the
 * titles and the corrections are static, so they keep whatever the last load left, including a
 * load that failed partway.
 */
package com.dorrero.android.brandmark.core.db.records;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class VipPhoto {
	private final String		  tableName = "brandmark-VIPHOTO";
	private final int             columnCount = 14;
	private boolean			      loaded = false;
	/**
	 * Stays true until a loaded photo sets it.
	 */
	private        boolean		  torch = true;
    private static VipPhoto       instance;
	private static String         keypointData;
	private static String         descriptorData;
    private static String         faceData;
    /**
     * Null until the first parseCorrections call; each later call clears and refills it.
     */
    private static ArrayList<PhotoCorrection> corrections;
    private float    period;
    private float    width;
    private float    height;
    private String   name;
    private float    focus;
    private float    angle;
    private boolean  filter;
    private static List<String> titles;
    private BrandmarkDatabaseHelper database;

    /**
     * One parsed correction entry: its six header values and a width * height block of pixel
     * bytes.
     */
    private class PhotoCorrection {
    	int x;
        int y;
        int z;
        int orientation;
        int width;
        int height;
        byte[] pixels;
    }

    /**
     * Only the first call creates the instance and reads the titles; the helper passed on later
     * calls is ignored.
     */
    public static VipPhoto getInstance(BrandmarkDatabaseHelper dbHelper) {
        if(instance == null) {
        	instance = new VipPhoto(dbHelper);
        }
        return instance;
    }

    private VipPhoto(BrandmarkDatabaseHelper dbHelper) {
        database = dbHelper;
    	loaded = loadTitles();
    }
	
	/**
	 * A null title means the first title. A result is expected to hold exactly 14 column values
	 * in photoColumns() order.
	 */
	private boolean fetchPhoto(String title) {
		boolean result = false;
		List<String> rows = null;
		if(!this.loaded)
			return result;

		// Look up with default title if none is set
		if(title == null)
			title = this.titles.get(0);

		List<String> columns = this.photoColumns();
		rows = this.database.queryRowsWhere("viphoto", columns, columns.get(1), title);
		
		// If no rows returned then it's an error
		if(rows.isEmpty() || rows.size() != columnCount)
			return result;

		// Values are assigned in column order, so a parse error partway leaves the earlier fields
		// updated while the method returns false.
		try {
			keypointData = rows.get(2);
			descriptorData = rows.get(3);
            faceData = rows.get(10);

            period = Float.valueOf(rows.get(5));
            width = Float.valueOf(rows.get(6));
            height = Float.valueOf(rows.get(7));
            name = rows.get(8);

            focus = Float.valueOf(rows.get(9));

            // Boolean.valueOf is true only for "true" in any letter case; any other text,
            // including "1", gives false.
            torch = Boolean.valueOf(rows.get(11));
            angle = Float.valueOf(rows.get(12));
            filter = Boolean.valueOf(rows.get(13));

            // The result is true only if every correction entry parses.
            result = this.parseCorrections(rows.get(4));
        } catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

    // Corrections are separated by ';', each one is
    // "x,y,z,orientation,width,height" followed by width * height pixel values
    private boolean parseCorrections(String correctionString) {
        PhotoCorrection correction = null;
        // An empty string splits into one empty entry that fails the length check, so the method
        // returns false.
        String correctionStrings[] = correctionString.split(";");
        if(correctionStrings.length <= 0)
            return false;

        if(corrections != null) {
            corrections.clear();
        }
        else {
            corrections = new ArrayList<PhotoCorrection>();
        }
        int correctionSetCount = 0;
        for(String EncodedCorrection: correctionStrings) {
            String pixels[] = EncodedCorrection.split(",");
            // An entry with six or fewer values, or with a count other than width * height + 6,
            // stops the loop. Entries already added stay in the list, but the method returns
            // false. For example, "1,2,3,0,2,1,10,20" has 8 values for a 2 by 1 block and is
            // accepted.
            if(pixels.length <= 6) {
                break;
            }
            correction = new PhotoCorrection();
            correction.x = Integer.valueOf(pixels[0]);
            correction.y = Integer.valueOf(pixels[1]);
            correction.z = Integer.valueOf(pixels[2]);
            correction.orientation = Integer.valueOf(pixels[3]);
            correction.width = Integer.valueOf(pixels[4]);
            correction.height = Integer.valueOf(pixels[5]);
            int size = correction.width * correction.height;
            if(pixels.length != (size + 6)) {
                break;
            }
            correction.pixels = new byte[size];
            // As with the template bytes, subtracting 256 keeps the low eight bits, so the result
            // equals a plain byte cast.
            for (int i = 0; i < correction.pixels.length; i++) {
                correction.pixels[i] = (byte) (Integer.valueOf(pixels[i+6]) - 256);
            }
            corrections.add(correction);
            correctionSetCount++;
        }
        return (correctionSetCount == correctionStrings.length);
    }

	/**
	 * Static, so they return null until a photo loads.
	 */
	public static String getKeypointData() { return keypointData; }
	public static String getDescriptorData() { return descriptorData; }
    public static String getFaceData() { return faceData; }

	/**
	 * A missing table gives an empty list rather than null; the return value becomes loaded.
	 */
	private boolean loadTitles()
	{
		if(this.database.tableExists("viphoto")) {
			this.titles = this.database.queryColumn("viphoto", "title");
		}
		else {
			this.titles = new ArrayList<String>();
		}
		return !this.titles.isEmpty();
	}
	
	private List<String> photoColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("title");
		columns.add("keypoints");
		columns.add("descriptors");
		columns.add("corrections");
		columns.add("period");
		columns.add("width");
		columns.add("height");
		columns.add("name");
		columns.add("focus");
        columns.add("face");
		columns.add("torch");
		columns.add("angle");
		columns.add("filter");
		return columns;
	}

	/**
	 * Returns null for an index outside the title list.
	 */
	public String getTitle(int idx)
	{
		if(idx < 0 || idx >= this.titles.size()) {
			return null;
		}
		return this.titles.get(idx);
	}

	public boolean isTorch() {
		return torch;
	}

	public boolean loadPhoto(String title) {

		return this.fetchPhoto(title);
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Like the other indexed correction getters, it returns -1 for an index outside the list.
	 */
	public int getX(int idx)
	{
		int xValue = -1;

		if(idx >= 0 && idx < this.corrections.size()) {
			xValue = this.corrections.get(idx).x;
		}
		return xValue;
	}

	public int getY(int idx)
	{
		int yValue = -1;

		if(idx >= 0 && idx < this.corrections.size()) {
			yValue = this.corrections.get(idx).y;
		}
		return yValue;
	}

	public boolean isFilter() {
		return filter;
	}

	public int getZ(int idx)
	{
		int zValue = -1;

		if(idx >= 0 && idx < this.corrections.size()) {
			zValue = this.corrections.get(idx).z;
		}
		return zValue;
	}
	
	/**
	 * Returns a copy of the titles, or null when none were loaded.
	 */
	public String[] getTitles() {
		String[]	titleList = null;
		
		if(this.loaded) {
			titleList = new String[this.titles.size()];
			for(int idx=0; idx<this.titles.size(); idx++) {
				titleList[idx] = this.titles.get(idx);
			}
		}
		return titleList;
	}

    /**
     * Returns -1 when no titles were loaded or no photo's corrections were read.
     */
    public int getCount() { return this.loaded && this.corrections != null?this.corrections.size():-1;}

    public int getOrientation(int idx)
    {
        int orientationValue = -1;

        if(idx >= 0 && idx < this.corrections.size()) {
            orientationValue = this.corrections.get(idx).orientation;
        }
        return orientationValue;
    }

    public String getName() {
        return this.name;
    }

    public int getWidth(int idx)
    {
        int widthValue = -1;

        if(idx >= 0 && idx < this.corrections.size()) {
            widthValue = this.corrections.get(idx).width;
        }
        return widthValue;
    }

    public float getPeriod() {return period;}

    public int getHeight(int idx)
    {
        int heightValue = -1;

        if(idx >= 0 && idx < this.corrections.size()) {
            heightValue = this.corrections.get(idx).height;
        }
        return heightValue;
    }

    public float getFocus() {return focus;}

    /**
     * Returns null for an index outside the list.
     */
    public byte[] getPixels(int idx)
    {
        byte[] pixels = null;

        if(idx >= 0 && idx < this.corrections.size()) {
            pixels = this.corrections.get(idx).pixels;
        }
        return pixels;
    }

    /**
     * Photo-level width from the row, separate from getWidth(idx), which reads one correction's
     * width.
     */
    public float getWidthValue() {
        return this.width;
    }

    public float getHeightValue() {
        return this.height;
    }

}
