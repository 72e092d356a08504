/*
 * Keeps a device clock that can be corrected from an outside source and decides which time zone
 * the rest of the app should use. syncLoop keeps asking the primary, through CommandQueue, for a
 * timestamp. Once syncFromPrimary succeeds, getReliableTime derives wall-clock time from the clock
 * that counts since boot; before that it adds a persisted difference to the system clock.
 * getTimeZoneId picks the zone id from the server setting first, then a zone looked up by
 * coordinates through TimeZoneDB or Google, then the zone recorded at first use. Each change is
 * pushed into the shared offset fields and the cached Calendar, and all of this state lives in
 * static fields shared by every caller.
 */
package com.cyvifen.android.apps;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cyvifen.android.netsvpn.CommandQueue;
import com.cyvifen.android.netsvpn.NsVpnCenter;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.network.ConnectionManager;
import location.LocationClient;
import app.log2.LogWorker;
import app.server.ServerApi;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class ReliableTime {
	/**
	 * Becomes true after the first successful primary sync and is never reset in this class; it
	 * switches getReliableTime to the elapsed-clock formula and ends syncLoop.
	 */
	private static boolean synced;
	/**
	 * Milliseconds to add to System.currentTimeMillis() to reach primary time; every change is
	 * written to preferences under "DiffTimes".
	 */
	private static long diffTime;
	/**
	 * Primary time minus elapsedRealtime at the moment of sync, so adding the current
	 * elapsedRealtime gives corrected wall-clock milliseconds.
	 */
	private static long reliableOffset;
	private static String gmtOffsetText;
	private static int gmtOffsetSeconds;
	private static TimeZone timeZone;
	private static String timeZoneId;
	private static String apiTimeZoneId;
	private static String installationTimeZoneId;
	private static String serverTimeZoneId;
	private static long calendarUpdateElapsed;
	private static Calendar calendar;
	/**
	 * Boxed so that null means the value has not yet been read from preferences; see
	 * isGmtOffsetExternal.
	 */
	private static Boolean gmtOffsetExternal;
	/**
	 * Builds the shared calendar on first use; otherwise it changes the zone of the existing
	 * instance so that a cached calendar picks up a new zone.
	 */
	private static void setCalendarTimeZone(TimeZone timeZone) {
		if (calendar == null) {
			calendarFor(timeZone);
		} else {
			calendar.setTimeZone(timeZone);
		}
	}
	private static void setElapsedBase(long correctedBase) {
		reliableOffset = correctedBase;
		synced = true;
	}
	private static void setDiffTime(long diffTime) {
		ReliableTime.diffTime = diffTime;
		Preferences.getInstance().putLong("DiffTimes",  ReliableTime.diffTime);
	}
	private static long getDiffTime() {
		return diffTime;
	}
	/**
	 * Stores primary time minus local system time; for example, primary 1,000,500 ms and local
	 * 1,000,000 ms give a difference of 500 ms.
	 */
	public static void updateDiffTime(long correctiveTime, long baseTime) {
		setDiffTime(correctiveTime - baseTime);
	}
	/**
	 * Records the zone that is active the first time this runs and persists it, so later changes
	 * to the device zone do not alter it; getTimeZoneId uses it as the last fallback.
	 */
	private static void ensureInstallationTimeZone() {
		if (installationTimeZoneId == null) {
			installationTimeZoneId = Preferences.getString("installationTimeZoneId", "");
			if (installationTimeZoneId.isEmpty()) {
				installationTimeZoneId = Calendar.getInstance().getTimeZone().getID(); 
				Preferences.getInstance().putString("installationTimeZoneId",  installationTimeZoneId);
			}
		}
	}
	public static void refreshServerTimeZone() {
		ensureInstallationTimeZone();
		// The setting may be empty, which getTimeZoneId treats as no server zone.
		serverTimeZoneId = SettingsUpdater.getSettings().getSetting(AppSettings.timeZoneFromServer);
	}
	/**
	 * Persistence failures are swallowed so that a zone switch in getTimeZoneId still goes ahead.
	 */
	private static void saveTimeZoneFromServer(String timeZoneId) { 
		try { 
			Preferences.getInstance().putString("timeZoneFromServer", timeZoneId);
		} catch (Throwable t) {}
	}
	private static void setTimeZone(TimeZone timeZone) {
		ReliableTime.timeZone = timeZone;
		// Only the raw offset is used, so daylight saving time is not reflected. Example: a raw
		// offset of -12,600,000 ms gives -12600 s, hours -3, minutes |-1800|/60 = 30, and the text
		// "-03:30".
		gmtOffsetSeconds = ((int)ReliableTime.timeZone.getRawOffset())/1000;
		int hours = gmtOffsetSeconds / 3600;
		int minutes = Math.abs(gmtOffsetSeconds % 3600) / 60;
		gmtOffsetText = String.format(Locale.getDefault(), "%+03d:%02d", hours, minutes);
	}

	private static void askGoogleApi(long msTimestamp) {
		try {
			String loc = LocationClient.getCurrentCoordinates();
			// The timestamp is sent in whole seconds.
			URL url = new URL("https://maps.googleapis.com/maps/api/timezone/xml?location=" + loc + "&timestamp=" + ((int) (msTimestamp / 1000L)) + "&key=YOUR_GOOGLE_API_KEY");
			// The result is not checked, because this lookup is the fallback after TimeZoneDB.
			queryTimeZoneApi(url, "google", "time_zone_id", msTimestamp);
			return;
		} catch (Throwable t) {
			LogWorker.debug("ReliableTime", "AskGoogleApi error: " + t);
		}
	}

	private static boolean askTimeZoneDb(long msTimestamp) {
		try {
			final String key = "YOUR_TIMEZONEDB_KEY";
			String loc = LocationClient.getCurrentCoordinates();
			// Coordinates come as "lat,lng". Without a comma, parts[1] throws; the exception is
			// caught and reported as a failure, so the Google lookup runs instead.
			String[] parts = loc.split(",", 2);
			URL url = new URL("https://api.timezonedb.com/?lat=" + parts[0] + "&lng=" + parts[1] + "&format=xml&key=" + key);   
			return (queryTimeZoneApi(url, "TimeZonedb", "zoneName", msTimestamp));
		} catch (Exception e) {
			return (false);
		}
	}

	static Calendar getCalendar() {
		return calendarFor(currentTimeZone());
	}
	/**
	 * Returns the shared calendar unchanged while less than two seconds of elapsed time have
	 * passed since it was last built, so the argument is not applied in that window;
	 * setCalendarTimeZone is the path that changes the zone of the cached instance. When the
	 * calendar is rebuilt, it gets the reliable time, the given zone and Sunday as the first day
	 * of the week.
	 */
	static Calendar calendarFor(TimeZone timeZone) {
		Calendar result;
		long now = SystemClock.elapsedRealtime();
		if (calendarUpdateElapsed + 2*DateUtils.SECOND_IN_MILLIS > now && calendar != null) {
			result = calendar;
		} else {
			calendarUpdateElapsed = now;
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(getReliableTime());
			calendar.setTimeZone(timeZone);
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			result = calendar;
		}		
		return(result);
	}
	public static long reliableElapsedRealtime() {
		// Before setElapsedBase has run, reliableOffset is 0 and this is only the time since boot.
		return (reliableOffset + SystemClock.elapsedRealtime());
	}
	private static long getSystemTimeWithDiff() {
		return (System.currentTimeMillis() + getDiffTime());
	}
	/**
	 * Blocks the calling thread with sleeps and returns only once a sync has succeeded.
	 */
	public static void syncLoop() {
		long timeToSleep = DateUtils.SECOND_IN_MILLIS*10;
		for (;;) {
			try {
				// While onDisconnected returns false, the loop only polls every ten seconds; it
				// neither syncs nor backs off.
				if (!ConnectionManager.onDisconnected()) {
					SystemClock.sleep(10*1000);
					continue;
				}
				if (ReliableTime.isSynced()) {
					return;
				}
				syncFromPrimary();
				// back off exponentially, up to three hours
				timeToSleep *= 2;
				// The doubling happens before the first wait, so waits run 20 s, 40 s, 80 s and so
				// on, until they are capped at 10,800,000 ms.
				if (timeToSleep > 3*DateUtils.HOUR_IN_MILLIS) {
					timeToSleep = 3*DateUtils.HOUR_IN_MILLIS;
				}
				// An interrupt thrown here is swallowed by the catch, and the loop goes on.
				Thread.sleep(timeToSleep);
			} catch (Throwable th) {}
		}
	}
	/**
	 * Finds the first element named expectedTag whose text contains a slash. Splitting on "<"
	 * turns "<zoneName>Europe/Berlin</zoneName>" into parts such as "zoneName>Europe/Berlin", and
	 * dropping the tag plus its ">" leaves "Europe/Berlin". Only the first 30 parts are split
	 * apart, so a tag further into the reply stays inside the last part. On success the external
	 * flag is persisted, and getTimeZoneId applies the new id, which wins only if no server zone
	 * is set.
	 */
	private static boolean queryTimeZoneApi(URL url, String description, String expectedTag, long timeRef) {
		StringBuilder answer = ServerApi.getInstance().readGetResponse(url, false);
		String xml = answer.toString();
		if (!xml.contains("<status>OK</status>")) {
			LogWorker.logNormal("ReliableTime", "got strange timezone answer from "+description+":" + xml);
			return(false);
		}
		String[] parts = xml.split("<", 30);
		for (String part : parts) {
			if (!part.startsWith(expectedTag)) { 
				continue;
			}
			String newTZ = part.substring(expectedTag.length()+1);
			if (newTZ.length() <= 0 || !newTZ.contains("/")) {
				continue;
			}
			LogWorker.logNormal("ReliableTime", "got new timezone from "+description+": " + newTZ);
			gmtOffsetExternal = true;
			Preferences.getInstance().putBoolean("GmtOffsetIsExternal", isGmtOffsetExternal());
			apiTimeZoneId = newTZ;
			getTimeZoneId();
			return(true);
		}
		LogWorker.logNormal("ReliableTime", "cannot get timezone from "+description);
		return(false);
	}

	/**
	 * Shifts the stored difference and persists it; for example, 500 ms adjusted by -200 becomes
	 * 300 ms.
	 */
	public static void adjustDiffTime(long delta) {
		setDiffTime(getDiffTime() + delta);
	}

	public static boolean isSynced() {
		return synced;
	}
	private static String getInstallationTimeZoneId() {
		ensureInstallationTimeZone();
		return installationTimeZoneId;
	}
	/**
	 * Before a primary sync, this falls back to the system clock plus the persisted difference.
	 */
	public static long getReliableTime() {
		if (isSynced()) {
			return (ReliableTime.reliableElapsedRealtime());
		} else {
			return (ReliableTime.getSystemTimeWithDiff());
		}		
	}
	public static String getGmtOffsetText() {
		return ReliableTime.gmtOffsetText;
	}
	public static int getGmtOffsetSeconds() {
		return ReliableTime.gmtOffsetSeconds;
	}
	/**
	 * The server setting is read only on the first call; picking up a later change requires an
	 * explicit refreshServerTimeZone.
	 */
	private static String getServerTimeZoneId() {
		if (serverTimeZoneId == null) {
			refreshServerTimeZone();
		}
		return ReliableTime.serverTimeZoneId;
	}

	/**
	 * Resolves the active zone id in this order: a non-empty server zone, then the zone found by
	 * coordinates, then the installation zone, which is used only when no id is stored yet. Each
	 * switch persists the id, recomputes the offset fields and changes the zone of the cached
	 * calendar. Any exception keeps the previous id and shows up only in the debug log.
	 */
	public static String getTimeZoneId() {
		try {
			if (timeZoneId == null) {
				// Reads the preferences key "TimeZoneId" and gives an empty string if it is
				// absent.
				timeZoneId = loadTimeZoneId();
			}
			String tzId = getServerTimeZoneId();
			if (!tzId.isEmpty()) {
				if (!tzId.equals(timeZoneId)) {
					timeZoneId = tzId;
					saveTimeZoneFromServer(timeZoneId);
					setTimeZone(TimeZone.getTimeZone(timeZoneId));
					setCalendarTimeZone(timeZone);
				}
			} else if (TextUtils.isEmpty(apiTimeZoneId) == false) {
				if (!apiTimeZoneId.equals(timeZoneId)) { 
					timeZoneId = apiTimeZoneId;
					saveTimeZoneFromServer(timeZoneId);
					setTimeZone(TimeZone.getTimeZone(timeZoneId));
					setCalendarTimeZone(timeZone);
				}
			} else if (timeZoneId.isEmpty()) {
				timeZoneId = getInstallationTimeZoneId();
				saveTimeZoneFromServer(timeZoneId);
				setTimeZone(TimeZone.getTimeZone(timeZoneId));
				setCalendarTimeZone(timeZone);
			}
		} catch (Throwable t) {
		}
		LogWorker.debug("ReliableTime", "getTimeZoneId - installationtimezoneid="+installationTimeZoneId+ "apitimezoneid="+apiTimeZoneId+ "servertimezoneid="+serverTimeZoneId+ "timezoneid="+timeZoneId);
		return ReliableTime.timeZoneId;
	}

	private static String loadTimeZoneId() {
		String result = Preferences.getString("TimeZoneId", "");
		return(result);
	}
	/**
	 * Fills in the zone fields on first use; after that, getTimeZoneId keeps them current.
	 */
	private static TimeZone currentTimeZone() {
		if (timeZone == null) {
			String timeZoneId = getTimeZoneId();
			setTimeZone(TimeZone.getTimeZone(timeZoneId));
		}
		return(timeZone);
	}
	/**
	 * Reads the persisted flag once and then serves the cached value; queryTimeZoneApi sets it to
	 * true.
	 */
	private static boolean isGmtOffsetExternal() {
		if (gmtOffsetExternal == null) {
			gmtOffsetExternal = Preferences.getBoolean("GmtOffsetIsExternal", false);
		}
		return(gmtOffsetExternal);
	}	
	/**
	 * Asks the primary for a timestamp in seconds. Example: a timestamp of 1,000,000 s becomes
	 * 1,000,000,000 ms; with 40,000 ms since boot, the elapsed base is 999,960,000, and the
	 * difference from the local clock is stored too, so both branches of getReliableTime agree
	 * right after the sync. An empty or failed reply changes nothing and is only logged.
	 */
	private static void syncFromPrimary() {
		try {
			CommandQueue.Command cmd = new CommandQueue.Command("time");
			CommandQueue.execute(cmd);
			if (cmd.success) {
				String param = cmd.getParam("timestamp");
				if (param.length() > 0) {
					long logSessionTimestamp = Long.parseLong(param) * DateUtils.SECOND_IN_MILLIS;
					long baseTime = logSessionTimestamp - (long)SystemClock.elapsedRealtime();
					long mySystemTime = System.currentTimeMillis();
					ReliableTime.setElapsedBase(baseTime);
					ReliableTime.updateDiffTime(logSessionTimestamp, mySystemTime);
					LogWorker.logNormal("ReliableTime", "got external time from primary:" + param);
					return;
				}
			}
			LogWorker.logNormal("ReliableTime", "cannot get external time from primary");
		} catch (Throwable t) {
			LogWorker.logNormal("ReliableTime", "cannot get external time from primary "+t);
		}
	}
	/**
	 * Needs a known location. An empty or "0.0,0.0" position triggers a location request and
	 * returns without rescheduling, so the next checkReliableTime call tries again. Otherwise the
	 * lookup runs on a new thread, trying TimeZoneDB first and Google only if that fails.
	 */
	private synchronized static void requestExternalTimeZone() {
		ensureInstallationTimeZone();
		if (LocationClient.getCurrentCoordinates().isEmpty() || LocationClient.getCurrentCoordinates().equals("0.0,0.0")) {
			LogWorker.logNormal("ReliableTime", "cannot get timestamp from external api because location is unknown");
			LocationClient.getInstance().forceRequestLocationNow();
			return;
		}
		new Thread("reliable time") {
			@Override
			public synchronized void run() {
				try {
					long timeRef = ReliableTime.getReliableTime();
					if (ReliableTime.askTimeZoneDb(timeRef) == false)
						ReliableTime.askGoogleApi(timeRef);
				} catch (Throwable t) {} finally {
					try {
						// run again after next 72 hours
						long refreshTZIn72h = ReliableTime.getReliableTime() + 259200000L;
						// Once an external zone has been found, the next check is set to
						// Long.MAX_VALUE, so checkReliableTime no longer starts lookups.
						long nextCheck = (!isGmtOffsetExternal()) ? refreshTZIn72h : Long.MAX_VALUE;
						NsVpnCenter.setNextCheckReliableTime(nextCheck);
					} catch (Throwable t2) { 
						String msg = "setNextCheckReliableTz On 'run' " + t2;
						LogWorker.debug("ReliableTime", msg);
					}
				}
			}
		}.start();
	}
	/**
	 * Starts a zone lookup only when the stored next-check time is already in the past by reliable
	 * time.
	 */
	public static void checkReliableTime () {
		if (NsVpnCenter.getNextCheckReliableTime() < ReliableTime.getReliableTime()) {
			requestExternalTimeZone();
		}
	}
}
