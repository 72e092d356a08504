/*
 * Full-screen activity that explains why something was blocked and offers the matching next step.
 * onCreate reads the launching intent's extras and builds one of four layouts through
 * DynamicScreen: an install prompt for a replacement app, an explanation before opening a
 * replacement, a notice before accessibility settings, or the block screen. For the block screen,
 * a cause string is mapped to a cause code, which decides the icon, texts and buttons. The click
 * handlers read the saved extras, url and static activity. getCauseDisplay repeats the same cause
 * mapping without building any UI.
 */
package com.cyvifen.android.apps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityApi;
import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import cyvifen.media.MediaGate;
import app.settings.SettingsUpdater;
import theme.ThemeColors;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.DynamicScreen;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;

public class BlockerPopup extends HiddenActivity {
	private String blockedPackage = "";
	private String cause = "";

	/**
	 * Set to the newest instance in onCreate. The handlers start activities from it, including the
	 * static ones that have no instance of their own.
	 */
	public static Activity activity;
	private String url = "";
	/**
	 * Codes below CAUSE_IMAGE_FILTER (50) are app blocks that get the app icon and pre-text. 50
	 * and 51 are the image-filter screens.
	 */
	public static int CAUSE_UNKNOWN = 0;
	public static int CAUSE_CONTENT = 1;
	public static int CAUSE_TIME = 2;
	public static int CAUSE_ADB = 3;
	public static int CAUSE_FORCE_REBOOT = 4;
	public static int CAUSE_IMAGE_FILTER = 50;
	private static int CAUSE_IMAGE_ASK = 51;
	/**
	 * Starts at -3,610,000 ms, one hour and ten seconds before elapsed-time zero. Before the first
	 * show, elapsedRealtime minus this value is therefore already more than one hour.
	 */
	public static long lastShowTime = -60*60*1000-10000;
	public static long getLastShowTime(){
		return lastShowTime;
	}
	/**
	 * Every cause string listed here maps to CAUSE_CONTENT. A null cause throws
	 * NullPointerException on the first equals.
	 */
	private static boolean isContentCause(String cause){
		return (
					cause.equals("content")   ||
					cause.equals("list")   ||
					cause.equals("provocative_level") ||
					cause.equals("vulgarity_level") ||
					cause.equals("violence_level") ||
					cause.equals("illegal_level") ||
					cause.equals("default") || //content default
					cause.equals("user_list") ||
					cause.equals("group_list")
				);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Assigned before any layout is built, so handlers on every layout start activities
			// from this instance.
			activity = this;
			Intent myIntent = getIntent();
			int causeCode = CAUSE_UNKNOWN;
			extras = myIntent.getExtras();
			blockedPackage = "Unknown";

			// With no extras there is nothing to show, so the activity closes at once.
			if (extras == null){
				finish();
				return;
			}
			else if (extras.getBoolean("IsReplacement")){
				DynamicScreen ds = new DynamicScreen(this);
				// Converts 10 dp to pixels for the screen density, for example 30 px at density 3.
				// Side margins use three times this value.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0);
				params.gravity = Gravity.CENTER;
				params.setMargins(margin*3, margin, margin*3, margin);

				ds.createColoredText(R.string.alert_app_replacement_dear_user, params, 30, ThemeColors.getTextColor());

				params.weight = 1;
				ds.createColoredText(R.string.alert_app_replacement_message, params, 30, "#919191");

				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0.1f);
				params.gravity = Gravity.CENTER;
				params.setMargins(margin*3, margin, margin*3, margin*3);
				ds.addButton(BlockerPopup.this, R.string.button_install,
						params).setOnClickListener(view -> onInstallClick(view));
				return ;
			} else if(extras.getBoolean("IsExplainReplacement")) {
				DynamicScreen ds = new DynamicScreen(this);
				String packageName = extras.getString("appName");
				String appName;
				try{
					appName = Utils.getAppLabel(packageName, Utils.ErrorFallback.EMPTY);
				}catch (Throwable t){
					// If the label lookup throws, the raw package name is shown in the message
					// instead.
					appName = packageName;
				}
				try{
					ds.addIconFromPath(packageName);
				}catch (Throwable t){
					// A missing icon is only logged; the rest of the screen is still built.
					LogWorker.debug("BlockerPopup", "try to add icon of "+packageName+". fail: "+t);
				}
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params;
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0);
				params.gravity = Gravity.CENTER;
				params.setMargins(margin*3, margin, margin*3, margin);
				params.weight = 1;
				ds.createColoredText(Utils.getFormattedString(R.string.explain_before_replace_app, appName), params, 25, "#919191");

				CheckBox checkBox = ds.addCheckBox(R.string.replace_app_not_explain_again);
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0.1f);
				params.gravity = Gravity.CENTER;
				params.setMargins(margin*3, margin, margin*3, margin*3);
				ds.addButton(BlockerPopup.this, R.string.button_open_replacement, params)
						.setOnClickListener(view -> onOpenReplacementClick(checkBox, packageName, view));
				ds.addSupportText(true, packageName);
				return ;
			}
			else if(extras.getBoolean("isPreAccessibility")) {
				DynamicScreen ds = new DynamicScreen(this);
				ds.showTitlesAndButton(R.string.sc_install_pre_accessibility_text, 0, R.string.button_continue,
						view -> onPreAccessibilityClick(view));
				ds.addSupportText(true, "pre_accessibility");
				return ;
			}
			else
			{
				// Any of these extras may be missing. A null cause throws in isContentCause, and
				// the outer catch then stops building the screen.
				blockedPackage = extras.getString("BlockedPackage");
				cause = extras.getString("Cause");
				url = extras.getString("Url");
				int subText = R.string.block_cause_unknown;
				// Example: "week_limit" gives CAUSE_TIME and block_cause_time. "time_table" keeps
				// code 0, the same value as CAUSE_UNKNOWN, so it later gets the edit button. An
				// unmatched string keeps CAUSE_UNKNOWN with block_cause_unknown.
				if (isContentCause(cause))
				{
					causeCode = CAUSE_CONTENT;
					subText = R.string.block_cause_content;
				} else if (cause.equals("day_limit") || cause.equals("week_limit")) {
					causeCode = CAUSE_TIME;
					subText = R.string.block_cause_time;
				} else if (cause.equals("default")) {
					causeCode = 0;
					subText = R.string.block_cause_content;
				} else if (cause.equals("time_table")
						|| (cause.equals("time_table_except_white")) ) {
					causeCode = 0;
					subText = R.string.block_cause_timetable;
				} else if (cause.equals("adb")) {
					causeCode = CAUSE_ADB;
					subText = R.string.block_cause_adb;
				} else if (cause.equals("force_reboot")) {
					causeCode = CAUSE_FORCE_REBOOT;
					subText = R.string.block_cause_force_reboot;
				}
				else if (cause.equals("FILTRATION_IMAGE")) {
					causeCode = CAUSE_IMAGE_FILTER;
					subText = R.string.block_cause_image_filter;
				} else if (cause.equals("FILTRATION_IMAGE_ASK")) {
					causeCode = CAUSE_IMAGE_ASK;
					subText = R.string.sent_email_confirmation;
				}
				DynamicScreen ds = new DynamicScreen(this);
				//create blocked app's icon
				if (causeCode < CAUSE_IMAGE_FILTER) {
					try {
						ds.addIconFromPath(blockedPackage);
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				//create main block message
				LinearLayout.LayoutParams params;
				// A height of 0 with weight 3 sizes the main message by weight rather than by its
				// content.
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0,
						3);
				params.gravity = Gravity.CENTER_HORIZONTAL;

				ds.createColoredText(Utils.getFormattedString(R.string.app_block_text, CyviFenApplication.Branding.getAppName()), params, 30, ThemeColors.getTextColor());


				//create pre text
				if (causeCode != CAUSE_ADB && causeCode < CAUSE_IMAGE_FILTER) {
					params.weight = 1;
					ds.createColoredText(R.string.app_block_pre_text, params, 20, "#919191");
				}
				//cause sub text
				params.weight = 1;

				int textSize = 25;
				Object textToShow = subText;
				boolean setTextSelectable = false;
				if (causeCode == CAUSE_IMAGE_FILTER) {
					textSize = 15;

					// The email is wrapped in single quotes before it is formatted into the
					// message. A missing extra becomes the text 'null' through string
					// concatenation.
					String supervisorEmail = "'" + extras.getString("supervisorEmail") + "'";
					String formattedText = String.format(getResources().getString(subText), supervisorEmail);
					// In media debug mode, the message is replaced by the email, the image id, the
					// filter source as a header and any eventKeys values found, and the text is
					// made selectable. filtered_by is taken out of the map before the key loop.
					if (MediaGate.enabled) {
						try {
							long image_id = extras.getLong("image_id");
							formattedText = "**DEBUG MODE**\nemail: " + supervisorEmail + "\nimg_id: " + image_id;
							@SuppressWarnings("unchecked")
							HashMap<String, String> debug_details = (HashMap<String, String>) extras.getSerializable("debug_data");
							if (debug_details != null) {
								String detByImgDet = debug_details.remove("filtered_by");
								if (detByImgDet != null) {
									formattedText = "**__" + detByImgDet.toUpperCase() + "__**\n" + formattedText;
								}
								for (String key : MediaGate.eventKeys) {
									String value = debug_details.get(key);
									if (value != null) {
										formattedText += "\n" + key + ": '" + value + "'";
									}
								}
								formattedText += "\ncurrent time: " + SystemClock.elapsedRealtime();
							}
							setTextSelectable = true;
						} catch (Exception e) {
							// On an error, whatever formattedText held at that point is shown, and
							// selection stays off if the error came before it was switched on.
							LogWorker.debug("mk_d:BlockerPopup", "onCreate got error: " + Log.getStackTraceString(e));
						}
					}
					textToShow = formattedText;
					Utils.logWithLevel("BlockerPopup", "onCreate -  CauseCode: " + causeCode + ", supervisorEmail: " + supervisorEmail, 1);
				} else if (causeCode == CAUSE_IMAGE_ASK) {
					textSize = 20;
					String supervisorEmail = extras.getString("supervisorEmail");
					boolean emailSentSuccessfully = extras.getBoolean("emailSent");
					if(emailSentSuccessfully){
						String formattedText = String.format(getResources().getString(subText), supervisorEmail);
						textToShow = formattedText;
					}

				}
				// textToShow is either an Integer string resource id or a String, which is why it
				// is passed as Object.
				TextView textV = ds.createColoredText(textToShow, params, textSize, ThemeColors.getTextColor());
				if (setTextSelectable) {
					try {
						textV.setTextIsSelectable(true);
					} catch (Exception e) {

					}
				}
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0.1f);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				int butMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				params.setMargins(butMargin, butMargin, butMargin, butMargin);
				// Content, time, ADB, timetable and unknown causes all get the edit button.
				if (causeCode == CAUSE_UNKNOWN
						|| causeCode == CAUSE_CONTENT
						|| causeCode == CAUSE_TIME
						|| causeCode == CAUSE_ADB) {
					//create edit button
					ds.addButton(BlockerPopup.this, R.string.button_edit,
							params).setOnClickListener(view -> onEditClick(view));
				} else if (causeCode == CAUSE_FORCE_REBOOT) {
					ds.addButton(BlockerPopup.this, R.string.button_ok,
							params).setOnClickListener(view -> onDismissClick(view));
				} else if (causeCode == CAUSE_IMAGE_ASK) {
					ds.addButton(BlockerPopup.this, R.string.button_ok,
							params).setOnClickListener(view -> onFinishClick(view));
				} else if (causeCode == CAUSE_IMAGE_FILTER) {
					// The release button appears only when a supervisor email is present; the
					// remove button is always added.
					long image_id = extras.getLong("image_id");
					String supervisorEmail = extras.getString("supervisorEmail");
					if (!TextUtils.isEmpty(supervisorEmail)) {
						ds.addButton(BlockerPopup.this, R.string.button_release_img, params)
								.setOnClickListener(view -> onAskReleaseClick(image_id, supervisorEmail, view));
					} else {
						Utils.logWithLevel("BlockerPopup", "no email - donwt dsiplay send button", 2);
					}
					ds.addButton(BlockerPopup.this, R.string.button_remove_img, params)
							.setOnClickListener(view -> onRemoveImgClick(image_id, view));
				}

				ds.addSupportText(true, blockedPackage);
				LogWorker.logNormal("BlockerPopup", "block_app("+cause+"): "+url);

				// Set only on the block-screen path, after it is fully built. The three
				// information layouts return before this line.
				lastShowTime = SystemClock.elapsedRealtime();
			}
		}catch (Exception e){
		}
	}

	private void onInstallClick(View view) {
		// Reads the "Pkg" extra saved by onCreate.
		Worker.upgradeFromMarket(extras.getString("Pkg"), CyviFenApplication.instance);
	}

	private void onOpenReplacementClick(CheckBox checkBox, String packageName, View view) {
		// Agreement is recorded before opening, so it is kept even if starting the activity fails.
		if (checkBox.isChecked())
			AppsDetector.addReplacementAgreed(packageName);

		// The target is the Intent passed as the "appToReplace" extra.
		Intent intent = extras.getParcelable("appToReplace");
		Utils.startActivity(activity, intent);
	}

	private static void onPreAccessibilityClick(View view) {
        // Static, so it relies on the static activity set in onCreate.
        Intent intent = new Intent(AccessibilityApi.accessibilitySettingsIntent(true));
		Utils.startActivity(activity, intent);
	}

	/**
	 * Set in onCreate and read later by the click handlers.
	 */
	Bundle extras = null;
	private void onEditClick(View v){
		try{
			Intent chgIntent = WebSite.createIntentWithFlags(activity, 0);
			if (url != null && url.length() > 0) {
				// Class.toString prefixes "class ", so the key is "class
				// com.cyvifen.android.netsvpn.WebSite.url". The url is added only when it is
				// non-empty.
				chgIntent.putExtra(WebSite.class.toString()+".url",url);
			}
			Utils.startActivity(activity, chgIntent);
			// Starts the settings update after the edit screen is launched; any exception ends the
			// handler silently.
			SettingsUpdater.startUpdateThread(false);
		}catch (Exception e){}
	}
	private static void onDismissClick(View v) {
		// Goes to the home screen without finishing this activity.
		CyviFenApplication.instance.launchHomeScreen();
	}
	private void onFinishClick(View v) {
		finish();
	}
	private void onAskReleaseClick(long image_id, String supervisorEmail, View v) {
		try{
			Utils.logWithLevel("BlockerPopup","user click on askRelease for img "+image_id+", send to "+supervisorEmail, 3);
			ImagesTools.parsePluginAnswer(image_id);
			// The screen closes only when the request does not throw; on an error it stays open.
			finish();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private void onRemoveImgClick(long image_id, View v) {
		try {
			Utils.logWithLevel("BlockerPopup","user click on removeImg for img "+image_id, 3);
			// As with release, finish runs only after removal succeeds.
			ImagesTools.removeFile(image_id);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		CyviFenApplication.instance.launchHomeScreen();
	}

	public void Next(View view) {
		CyviFenApplication.instance.launchHomeScreen();
	}
	public static void setLastShowTime(long l) {
		lastShowTime = l;
	}

	/**
	 * Returns {subText, causeCode}, for example "adb" gives {R.string.block_cause_adb, 3}. It uses
	 * the same mapping as onCreate, so a change to one needs the same change to the other. A null
	 * cause throws.
	 */
	public static int[] getCauseDisplay(String cause) {
		int subText = R.string.block_cause_unknown;
		int causeCode = CAUSE_UNKNOWN;
		if (isContentCause(cause)) {
			causeCode = CAUSE_CONTENT;
			subText = R.string.block_cause_content;
		} else if (cause.equals("day_limit") || cause.equals("week_limit")) {
			causeCode = CAUSE_TIME;
			subText = R.string.block_cause_time;
		} else if (cause.equals("default")) {
			causeCode = 0;
			subText = R.string.block_cause_content;
		} else if (cause.equals("time_table") || (cause.equals("time_table_except_white"))) {
			causeCode = 0;
			subText = R.string.block_cause_timetable;
		} else if (cause.equals("adb")) {
			causeCode = CAUSE_ADB;
			subText = R.string.block_cause_adb;
		} else if (cause.equals("force_reboot")) {
			causeCode = CAUSE_FORCE_REBOOT;
			subText = R.string.block_cause_force_reboot;
		} else if (cause.equals("FILTRATION_IMAGE")) {
			causeCode = CAUSE_IMAGE_FILTER;
			subText = R.string.block_cause_image_filter;
		} else if (cause.equals("FILTRATION_IMAGE_ASK")) {
			causeCode = CAUSE_IMAGE_ASK;
			subText = R.string.sent_email_confirmation;
		}
		return new int[]{subText, causeCode};
	}
}
