/*
 * Holds one weekly schedule as 2016 byte slots, one for each five-minute span starting at Sunday
 * 00:00, each holding a digit from 0 to 9. The slots are filled from a 2016-character digit
 * string, saved to and loaded from an internal file named after the timetable, and turned back
 * into the same string by toString. currentPartOfWeek maps the reliable calendar time to a slot
 * index, and lastUpdate drives the twelve-hour freshness check.
 */
package com.cyvifen.android.apps;

import android.text.format.DateUtils;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WeekTimetable {
	/**
	 * 7 days × 1440 minutes / 5 = 2016 slots.
	 */
	static private final int kByteCountInTimetable = 2016;
	static private final long HOUR12_IN_MILLIS = 12 * DateUtils.HOUR_IN_MILLIS;

	private final String timetableName;
	ByteBuffer slots;
	int currentPart = 0;
	long lastUpdate = 0L;

	WeekTimetable(String name) {
		timetableName = name;
		allocateSlots();
		updateCurrentPart();
	}

	private void allocateSlots() {
		slots = ByteBuffer.wrap(new byte[kByteCountInTimetable]);
	}

	/**
	 * A character outside '0' to '9' leaves its slot at the previous value; setAllParts guarantees
	 * the string has exactly 2016 characters.
	 */
	private void fillSlots(String partsOfWeek) {
		int al;
		for (int i = 0; i < kByteCountInTimetable; ++i) {
			al = partsOfWeek.charAt(i) - 48;
			if (al >=0 && al <= 9) {
				slots.put(i, (byte) al);
			}
		}
	}

	/**
	 * Example: Monday 13:07 gives day 1, minute 787, week minute 2227 and slot 445; Saturday 23:59
	 * gives slot 2015, the last one.
	 */
	static int currentPartOfWeek() {
		Calendar now = ReliableTime.getCalendar();
		int dayOfWeek   = now.get(Calendar.DAY_OF_WEEK)-1;
		int minuteOfDay = 60 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE);
		int minuteOfWeek = dayOfWeek * 1440 + minuteOfDay;
		int partOfWeek = minuteOfWeek / 5;
		return (partOfWeek);
	}

	/**
	 * A string of any other length is rejected without touching the slots.
	 */
	boolean setAllParts(String partsOfWeek, boolean persist) {
		if (partsOfWeek.length() != kByteCountInTimetable) {
			return false;
		}
		fillSlots(partsOfWeek);
		if (persist) {
			saveToStorage();
		}
		return true;
	}

	void loadFromStorage() {
		String timetableText = Utils.readFileTextByPath(CyviFenApplication.filesDirPath + "timetable_" + timetableName);
		setAllParts(timetableText, false);
	}
	boolean isFresh() {
		// A lastUpdate of 0 makes this false; an update stamped less than 12 hours ago makes it
		// true.
		boolean result = lastUpdate + HOUR12_IN_MILLIS >= Utils.currentTimeMillis();
		return(result);
	}
	void saveToStorage() {
		Utils.writeStringToInternal("timetable_" + timetableName, toString());
	}
	void updateCurrentPart() {
		currentPart = currentPartOfWeek();
	}
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("name", timetableName);
		result.put("all_parts", toString());
		if (lastUpdate>0) {
			result.put("LastUpdateFromPrimary", lastUpdate);
		}
		// Recomputed at call time and independent of currentPart, which changes only when
		// updateCurrentPart runs.
		int partOfWeek = currentPartOfWeek();
		result.put("PartOfWeekNowIndex", partOfWeek);
		result.put("PartOfWeekNowValue", slots.get(partOfWeek));
		return (result);
	}
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < kByteCountInTimetable; ++i) {
			result.append(slots.get(i));
		}
		return (result.toString());
	}
}
