/*
 * A timetable request under the tag "tt"; a successful reply carries a "tt_control" string that
 * replaces all parts of AppsDetector.userSwitchTracker, persists them and stamps its update time.
 */
package com.cyvifen.android.apps;

import com.cyvifen.android.utils.Utils;
import timetable.TimetableBase;

public class TimetableControl extends TimetableBase {
	TimetableControl() {
		this("0");
	}

	@Override
	public void handleResult() {
		try {
			if (request.success) {
				String ttControl = request.params.get("tt_control");
				if (ttControl.length() > 0) {
					AppsDetector.userSwitchTracker.setAllParts(ttControl, true);
					AppsDetector.userSwitchTracker.lastUpdate = Utils.currentTimeMillis();
				}
			}
		} catch (Exception e) {}
	}
	public TimetableControl(String value) {
		super(value, "tt");
	}
}
