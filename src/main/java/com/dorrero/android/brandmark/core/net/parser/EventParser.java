/*
 * Sorts one server reply into an integer result type in the constructor and fills only the fields
 * that belong to that type, so callers check getResultType before reading the matching getters.
 * Plain prefixes give types 1 to 4, JSON with a status gives 8 (coordinates) or 9 (a geocoded
 * Address), and other JSON gives 5 (change time), 6 (message) or 7 (a full AppRecord). Null input,
 * parse failures and rejected data give 1, while JSON that matches no rule keeps the default 0.
 */
package com.dorrero.android.brandmark.core.net.parser;

import android.location.Address;

import com.dorrero.android.brandmark.core.db.records.AppRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser {

	private int resultType = 0;
	private double longitude = 0.0D, latitude = 0.0D;
	private Address address = null;
	private String formattedAddress;
	private AppRecord appRecord;

	public EventParser(String data) {
		// The checks run in this order, so a reply starting with "200" is type 3 even if it also
		// holds JSON with a status key.
		if (data == null)
			resultType = 1;
		else if (data.startsWith("400"))
			resultType = 1;
		else if (data.startsWith("300"))
			resultType = 2;
		else if (data.startsWith("200"))
			resultType = 3;
		else if (data.startsWith("haslocation"))
			resultType = 4;
		else if (data.contains("status")) {
			try {
				JSONObject jObj = new JSONObject(data);
				String status = jObj.getString("status");
				// These are substring tests, so any status containing "success" wins before "OK"
				// is tried, and a status with neither gives type 1.
				if (status.contains("success")) {
					resultType = 8;
					latitude = jObj.getDouble("lat");
					longitude = jObj.getDouble("lon");
				} else if (status.contains("OK")) {
					resultType = 9;
					JSONArray results = jObj.getJSONArray("results");
					// An empty results array gives type 1 and leaves address null.
					if (results != null && results.length() > 0) {
						address = new Address(Locale.getDefault());
						// optString yields an empty string when the key is absent, which sends
						// control to the rebuilt name further down.
						formattedAddress = results.getJSONObject(0).optString(
								"formatted_address");
						address.setFeatureName(formattedAddress);
						JSONArray address_components = results.getJSONObject(0)
								.getJSONArray("address_components");
						// address lines: 0 street number, 1 route, 2 locality,
						// 3 admin area, 4 postal code, 5 country
						for (int i = 0; i < address_components.length(); i++) {
							JSONObject row = address_components.getJSONObject(i);
							JSONArray types = row.getJSONArray("types");
							List<String> list = new ArrayList<String>();
							for (int iType = 0; iType < types.length(); iType++) {
								list.add(types.getString(iType));
							}
							// The types become text such as "[locality, political]", and the first
							// branch whose test matches wins. "[postal_code]" matches only when
							// postal_code is the sole type, "locality" also matches "sublocality",
							// and a later component overwrites an earlier one at the same line.
							String listStr = list.toString();
							list.clear();
							if (listStr.contains("[postal_code]")) {
								address.setPostalCode(row
										.optString("short_name"));
								address.setAddressLine(
										4,
										row.optString("short_name"));
							} else if (listStr.contains("country")) {
								address.setCountryCode(row
										.optString("short_name"));
								address.setAddressLine(
										5,
										row.optString("short_name"));
							} else if (listStr.contains("street_number")) {
								address.setAddressLine(
										0,
										row.optString("short_name"));
							} else if (listStr.contains("route")) {
								address.setAddressLine(
										1,
										row.optString("short_name"));
							} else if (listStr.contains("locality")) {
								address.setLocality(row.optString("short_name"));
								address.setAddressLine(
										2,
										row.optString("short_name"));
							} else if (listStr.contains("neighborhood")) {
								// A neighborhood fills locality only while none is set, and a
								// locality found later still overwrites it.
								if (address.getLocality() == null) {
									address.setLocality(row
											.optString("short_name"));
									address.setAddressLine(
											2,
											row.optString("short_name"));
								}
							} else if (listStr.contains("administrative_area_level_1")) {
								address.setAdminArea(row.optString("short_name"));
								address.setAddressLine(
										3,
										row.optString("short_name"));
							}
						}
						// Without a formatted address, the name becomes every address line joined,
						// each followed by a space.
						if ((address.getFeatureName() == null)
								|| (address.getFeatureName().length() == 0)) {
							StringBuilder strb = new StringBuilder();
							for (int i = 0; i <= address
									.getMaxAddressLineIndex(); i++) {
								strb.append(address.getAddressLine(i));
								strb.append(" ");
							}
							address.setFeatureName(strb.toString());
						}
						// This branch reads "lng", whereas the success branch reads "lon".
						JSONObject location = results.getJSONObject(0)
								.getJSONObject("geometry")
								.getJSONObject("location");
						latitude = location.getDouble("lat");
						longitude = location.getDouble("lng");
						address.setLatitude(latitude);
						address.setLongitude(longitude);
					} else
						resultType = 1;
				} else
					resultType = 1;
			} catch (JSONException e) {
				// A missing key or wrong type gives type 1, but fields assigned before the throw,
				// such as latitude, keep their values.
				resultType = 1;
			}
		} else {
			try {
				appRecord = null;
				JSONObject jObj = new JSONObject(data);
				// Single-key objects are either a change time (5) or a message (6); any other
				// single key returns with the type still 0.
				if (jObj.length() == 1) {
					if (jObj.has("last_change_time")) {
						resultType = 5;
						appRecord = new AppRecord();
						appRecord.setDateText(jObj.getString("last_change_time"));
					} else {
						if (jObj.has("message")) {
							resultType = 6;
							formattedAddress = jObj.getString("message");
						}
						return;
					}
				} else if (jObj.has("application_id")) {
					resultType = 7;
					appRecord = new AppRecord();
					appRecord.setAppId(jObj.getInt("application_id"));
					// Each image setter reports success, and the first failure sets type 1 and
					// stops, leaving appRecord non-null but only partly filled.
					if (!appRecord.setTopLogo(jObj.getString("top_logo"))) {
						resultType = 1;
						return;
					}
					if (!appRecord.setScnBtn(jObj.getString("scan_button"))) {
						resultType = 1;
						return;
					}
					if (!appRecord.setRecsBtn(jObj.getString("records_button"))) {
						resultType = 1;
						return;
					}
					if (!appRecord.setWelcomeImg(jObj
							.getString("welcome_image"))) {
						resultType = 1;
						return;
					}
					if (!appRecord.setOptLogo(jObj
							.getString("options_icon_image"))) {
						resultType = 1;
						return;
					}
					// Flags arrive as integers: 1 or more means true, and 0 or a negative value
					// means false.
					appRecord.setProdDist(jObj.getInt("product_distinction") >= 1);
					appRecord.setMarketDist(jObj.getInt("market_distinction") >= 1);
					appRecord.setBarcode(jObj.getInt("barcode") >= 1);
					appRecord.setDoculock(jObj.getInt("doculok") >= 1);
					appRecord.setMarketing(jObj.getInt("marketing") >= 1);
					appRecord.setSurvey(jObj.getInt("survey") >= 1);
					appRecord.setAudio(jObj.getInt("audio") >= 1);
					appRecord.setUserId(jObj.getInt("user_id"));
					appRecord.setDateText(jObj.getString("last_change_time"));
				}
			} catch (JSONException e) {
				resultType = 1;
			}
		}
	}

	public int getResultType() {
		return resultType;
	}

	public String getDateText() {
		// appRecord exists only after a change-time or application reply, including one later
		// rejected as type 1; otherwise this call throws NullPointerException.
		return appRecord.getDateText();
	}

	public AppRecord getAppRecord() {
		return appRecord;
	}

	/**
	 * Both coordinates stay 0.0 unless a type 8 or 9 reply set them.
	 */
	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public Address getAddress() {
		return address;
	}

}
