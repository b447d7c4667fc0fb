/*
 * Keeps one in-memory queue of scan rows read through BrandmarkDatabaseHelper and hands them out
 * one at a time. It also keeps a list of saved scans that still need a street address. The loaded
 * flag ties the queue to the last query: addScan and reset clear it, so the next nextBundle or
 * nextMap call queries again. nextBundle removes the head as it returns it. nextMap only peeks, so
 * callers move on with markFirstSent and then removeFirst. Pending locations are added by addScan
 * or loadLocations and are drained by updateAddresses.
 */
package com.dorrero.android.brandmark.core.db.records;

import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanManager {
	private final String tableName = "brandmark-SCANS";
	/**
	 * Mode codes understood by loadScans; any other value makes it return false without querying.
	 */
	private final int unsentMode = 0;
	private final int allMode = 1;
	private final int sentMode = 2;
    private static ScanManager instance;

    private BrandmarkDatabaseHelper database;
	private List<ScanRecord>   scans;
    private ArrayList<ScanLocation> locations;
	/**
	 * Set only from the result of loadScans and cleared by addScan, reset and an empty read, which
	 * forces the next read to query again.
	 */
	private boolean            loaded = false;
	/**
	 * Set true by nextMap after it builds a map, and cleared by markFirstSent and reset.
	 */
	private boolean            sentFlag = false;

	/**
	 * Only the first call creates the instance, so the helper passed on later calls is ignored.
	 */
	public static ScanManager getInstance(BrandmarkDatabaseHelper dbHelper) {
		if(instance == null) {
			instance = new ScanManager(dbHelper);
		}
		return instance;
	}

    private ScanManager(BrandmarkDatabaseHelper dbHelper) {
        database = dbHelper;
		this.scans = new ArrayList<ScanRecord>();
        this.locations = new ArrayList<ScanLocation>();
		this.loaded = false;
	}

	/**
	 * The queue is cleared first, so an unknown mode leaves it empty rather than stale; callers
	 * store the return value in loaded.
	 */
	private boolean loadScans(int mode) {
		if (this.scans == null) {
			this.scans = new ArrayList<ScanRecord>();
		}
		this.scans.clear();
		this.loaded = false;
		switch(mode) {
		case unsentMode:
			// Reads every row, but only with the columns from unsentColumns, which include the
			// sent flag.
			this.scans = this.database.queryAllRecords("scans", ScanRecord.unsentColumns());
			break;
		case allMode:
			// Filters on the sent column equal to the NO value and reads all seventeen columns,
			// which toMap uses.
			this.scans = this.database.queryRecordsWhere("scans", 
					                                      ScanRecord.allColumns(), 
					                                      ScanRecord.sentColumn, 
					                                      ScanRecord.getNoValue());
			break;
		case sentMode:
			// Reads every row with the shorter summary column set.
			this.scans = this.database.queryAllRecords("scans", ScanRecord.summaryColumns());
			break;
		default:
			return false;
		}

		return true;
	}

    /**
     * Looks up one row by _id, passing the int id as a string.
     */
    private ScanRecord findScan(int id) {
        return database.queryRecord("scans", ScanRecord.allColumns(), ScanRecord.idColumn(), String.valueOf(id));
    }

    /**
     * Returns null when no row has that id; otherwise it returns the full bundle, which is itself
     * null if the result or image fields are missing.
     */
    public Bundle getBundle(int id) {
        ScanRecord scanRecord = findScan(id);
        if(scanRecord != null) {
            return scanRecord.toFullBundle();
        }
        else {
            return null;
        }
    }

	/**
	 * nextBundle calls this whenever loaded is false.
	 */
	public void loadFirst() {
		this.loaded = this.loadScans(unsentMode);
	}

    /**
     * Returns false only for a null address or an empty pending list, so true does not mean that
     * any row changed.
     */
    public boolean updateAddresses(double latitude, double longitude, String address, String marketId) {
        if(address == null)
            return false;

        if(this.locations.isEmpty())
            return false;

        List<ScanLocation> matched = new ArrayList<ScanLocation>();
        for(ScanLocation location: this.locations) {
            // Matches on both axes within 0.02 degrees. For example, a pending entry at 48.85,2.35
            // matches 48.86,2.34 because each difference is 0.01. Matched rows get the address and
            // market id written by row id.
            if( (Math.abs(location.getLongitude() - longitude) < 0.02) &&
                (Math.abs(location.getLatitude() - latitude)  < 0.02)   ) {
            	// Without a helper nothing is written and the entry is not counted as matched, so
            	// it stays pending.
            	if(this.database != null) {
            		ContentValues updateRecord = new ContentValues();
            		updateRecord.put(ScanRecord.addressColumn, address);
                    updateRecord.put(ScanRecord.marketIdColumn, marketId);
            		this.database.updateById("scans", location.getId(), updateRecord);
                    matched.add(location);
            	}
            }
        }
        // Removal happens after the loop because removing during the for-each would break the
        // iteration; unmatched entries stay queued.
        this.locations.removeAll(matched);

        return true;
    }

	/**
	 * On a successful save the cached queue is dropped, so the next read queries again and
	 * includes the new row.
	 */
	public boolean addScan(ScanRecord scanRecord) {
		boolean result = false;

		result = scanRecord.save(this.database);
		if(result) {
			this.scans.clear();
			this.loaded = false;

            // A record whose address was not resolved is queued by the row id that save just
            // assigned, using the coordinate strings stored in the record.
            if(!scanRecord.isLocated()) {
                this.locations.add(new ScanLocation(Double.valueOf(scanRecord.getValue(ScanRecord.latitudeColumn)),
                        Double.valueOf(scanRecord.getValue(ScanRecord.longitudeColumn)),
                        (int) scanRecord.getRowId()));
            }
		}
        return result;
	}

	public void loadAllScans() {
		this.loaded = this.loadScans(allMode);
	}

	/**
	 * Loads the queue in unsentMode first if needed. An empty queue resets loaded so the following
	 * call queries again, and this call returns null. A head whose summary bundle is null stays in
	 * place, so the same null comes back until removeFirst is called.
	 */
	public Bundle nextBundle() {
		Bundle bundle = null;

		if(!this.loaded) {
			this.loadFirst();
		}

		if(this.scans.isEmpty()) {
			this.loaded = false;
		}

		else {
			bundle = this.scans.get(0).toSummaryBundle();
			if(bundle != null) {
				this.scans.remove(0);
			}
		}
		return bundle;
	}

    public void loadLocations() {
        // Retrieve all rows for address update request
        this.locations.clear();
        // Selects rows with an empty address whose coordinates are not the literal '0' that
        // applyLocation writes when it has no fix.
        String selection = ScanRecord.addressColumn + " LIKE '' AND " + ScanRecord.latitudeColumn + " NOT LIKE '0' AND " + ScanRecord.longitudeColumn + " NOT LIKE '0'";

        List<String> locationInfo = this.database.queryRowsAsStrings("scans", ScanRecord.locationColumns(), selection);
        if(locationInfo != null) {
            if(!locationInfo.isEmpty())
            {
                // Each row is "id;latitude;longitude"
                for(String row: locationInfo)  {
                    String fields[] = row.split(";");
                    // Rows that don't split into exactly three fields, or whose numbers don't
                    // parse, are skipped silently.
                    if(fields.length == 3) {
                        try {
                            this.locations.add(new ScanLocation(Double.valueOf(fields[1]),
                                    Double.valueOf(fields[2]),
                                    Integer.valueOf(fields[0])));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a Location with the provider name "database" from the oldest pending entry; returns
     * null when nothing is pending.
     */
    public Location getFirstLocation() {
        Location location = null;

        if(!this.locations.isEmpty()) {
            location = new Location ("database");
            location.setLatitude(this.locations.get(0).latitude);
            location.setLongitude(this.locations.get(0).longitude);
        }

        return location;
    }

    /**
     * Writes the sent flag for the queue head without removing it; call removeFirst afterwards to
     * move on.
     */
    public void markFirstSent() {
		if(!this.scans.isEmpty()) {
			this.scans.get(0).markSent(this.database);
		}
        sentFlag = false;
	}

	public void removeFirst() {
		if(!this.scans.isEmpty()) {
			this.scans.remove(0);
		}
	}

	/**
	 * Loads in allMode only when the queue is not loaded. A queue that nextBundle already loaded
	 * is used as it is, with its narrower columns. The head is never removed here, so repeated
	 * calls return the same scan until removeFirst. An empty queue resets loaded and returns null.
	 */
	public Map<String,String> nextMap() {
		Map<String,String> map = null;

		if(!this.loaded) {
			this.loadAllScans();
		}

		if(this.scans.isEmpty()) {
			this.loaded = false;
		}

		else {
			map = this.scans.get(0).toMap();
			if(map != null) {
                sentFlag = true;
			}
		}
		return map;
	}

	/**
	 * Drops both in-memory lists and both flags without touching the database; it always returns
	 * true.
	 */
	public boolean reset() {
		boolean result = true;
		this.scans.clear();
        this.locations.clear();
        sentFlag = false;
		this.loaded = false;
		return result;
	}

	/**
	 * Deletes, rather than updates, every row whose sent column holds YES.
	 */
	public void markAllSent() {
		this.database.deleteWhere("scans", ScanRecord.getSentColumn(), "YES");
	}

    /**
     * Pending-address entry: the coordinates plus the row id that updateAddresses uses to write
     * the address back.
     */
    private class ScanLocation {
        private double latitude = 0.0;
        private double longitude = 0.0;
        private long id = -1;


        private ScanLocation(double latitude, double longitude, long id) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.id = id;
        }

        public double getLatitude() { return this.latitude; }
        public double getLongitude() {return this.longitude; }
        public long getId() {return this.id; }
    }


}
