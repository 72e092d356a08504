/*
 * Decides what to do when the accessibility layer reports an app screen, using a few hard-coded
 * checks plus the rule tables that FlexibleDetection loads from settings. applyScreenRules is the
 * entry point: it skips packages that are temporarily allowed, runs the hard-coded checks while
 * protection is on, and then looks the screen up in the removal-protection and content-protection
 * tables through applyElementRules. A matching rule's action codes go to ActivityNotifier, which
 * asks InspectActions for permission and then runs the codes on a new thread. Codes below 10 go to
 * the accessibility service and codes of 10 and up go to runRuleAction. loadStrings fills the
 * static texts that the hard-coded checks search for.
 */
package com.cyvifen.android.accessibility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.accessibility.FlexibleDetection.DetectorAction;
import com.cyvifen.android.accessibility.FlexibleDetection.RuleType;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.DevicePolicyHelper;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Remove;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.phone.NLServiceReceiver;
import com.cyvifen.android.special_apps.whatsapp.WhatsAppBlockMonitor;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import accessibility.AccessibilityApi;

import device.ManufacturerFeaturesManager;

import java.util.Collections;
import java.util.HashMap;

/**
 * 
 * This class dealing with dynamic apps screens.
 * It applies hard coded rules and the rules table of FlexibleDetection.
 * 
 */
public abstract class AppliesScreenRules
{
	
	/**
	 * Flexible mechanism which uses general user remote defined table.
	 */
	private static void applyElementRules(RuleType ruleType, DetectorAction detectorAction, String pack, String className, String allTextFromEvent, TextSupplier allTextSupplierFirstTime, TextSupplier allTextSupplier)
	{
	    // Selects the map for this rule type and detector mode; the map is null before any rules
	    // load or after FlexibleDetection clears them. Callers pass the INCLUDE_TEXT or ONLY_CLASS
	    // mode, whose codes 0 and 1 are valid second indexes.
	    HashMap elementsToCatch = FlexibleDetection.elementMaps[ruleType.getCode()][detectorAction.getCode()];
	    if (elementsToCatch == null)
	    	return;
		try 
	    {
	    	// An exact "package-class" key is tried first, and "package-" second. A rule stored
	    	// with an empty class name gets the "package-" key, so it applies to every screen of
	    	// that package.
	    	FlexibleDetection.ScreenElement element = (FlexibleDetection.ScreenElement)elementsToCatch.get(pack+"-"+className);
			// check package only
		    if (element == null) {
				element = (FlexibleDetection.ScreenElement)elementsToCatch.get(pack+"-");
			}
		    if (element != null) {
		    	// Only a fallback element can reach this check with a different non-empty class
		    	// name, and such an element is rejected.
		    	if (element.className.isEmpty() == false && element.className.equals(className) == false) 
				{
			    	return; // there is element with similar package name - but in another class
				}
		    	// The placeholders only go into the log line; in ONLY_CLASS mode no text is read
		    	// at all.
		    	String allText = "noSearch";
		    	String eventText = "noSearch";
		    	if (detectorAction == DetectorAction.ACTION_DETECTOR_INCLUDE_TEXT)
		    	{
			    	// doesNotMatch rejects only when the pattern is set and not found, so a rule
			    	// with no patterns matches on package and class alone. A null text with a set
			    	// pattern throws, and the Throwable catch below ends the lookup.
			    	if (element.doesNotMatch(element.titlePattern, allTextFromEvent))
			    		return;
			    	String firstText = allTextSupplierFirstTime.getText();
			    	if (element.doesNotMatch(element.textPattern, firstText))
			    		return;
			    	if (element.extraTextPattern != null)
			    	{
			    		// The full text is fetched from the supplier only when an extra pattern
			    		// needs it, because building it may be costly.
			    		allText = allTextSupplier.getText();
			    		if (element.doesNotMatch(element.extraTextPattern, allText))
				    		return;
			    	}
					// texts are logged only when debugging is allowed
					if (NsVpnClient.hasDebugValue() == false) {
						allText = "notAllowed";
						eventText = "notAllowed";
					} else {
						eventText = firstText;
					}
		    	}
				// The rule's alternate action list is used only while the accessibility service is
				// off and the rule defines one. For example, actionCodes {1,13} and
				// actionCodesWithoutAcc {13} send {13} when the service is disabled.
				Integer[] actionsArr = (MyAccessibilityService.isEnabled() || element.actionCodesWithoutAcc == null)? element.actionCodes : element.actionCodesWithoutAcc;
				ActivityNotifier.dispatchActions(actionsArr, pack, className, element.ruleId, element.url);
		    	LogWorker.debug("AppliesScreenRules", "DetectElementsToCatch (rules table): " + element + "; Title: " + allTextFromEvent + ", allTextFromEvent: " + eventText + ", allText: " + allText);
			}
		} catch (Throwable err) {
	    	Utils.logAndReport(err, "AppliesScreenRules", "DetectElementsToCatch goe Error: " + err, 3);
		}
	}	

	/**
	 * Dismisses the WhatsApp block, then opens the app's web screen on its accessibility block
	 * page, passing the matched package and class as URL parameters. Errors are only logged.
	 */
	private static void goToWebBlockPage(String pack, String className)
	{
		try {
			WhatsAppBlockMonitor.dismissBlock();
			HashMap params = new HashMap();
	    	params.put("matched_package", pack );
	    	params.put("matched_class", className );
	    	Intent intent = WebSite.createIntentWithFlags(CyviFenApplication.instance, 268468224);
	    	intent.putExtra("client_single_page", "accessibility_block_page");
	    	intent.putExtra("URL_PARAMS", params);
	    	Utils.startActivity(CyviFenApplication.instance, intent);
		} catch (Throwable err) {
			LogWorker.debug("AppliesScreenRules", "GoToWebBlockPage " + err);		
		}
	}

	static String brandName="";

	/**
	 * Runs one action code of 10 or more. It returns true when the action counts as done, which
	 * lets the dispatcher send its one "suspicious activity" message. Unknown codes and any
	 * Exception return false.
	 */
	private static boolean runRuleAction(int action, String pack, String className, String url)
	{
		try
		{
			switch(action)
			{
			case 13: // block page
			{
				goToWebBlockPage(pack, className);
				break;
			}
			case 10: // reset policy
			{
				DevicePolicyHelper.resetPolicy();
				break;
			}
			case 14: // stop the application
			{
				ManufacturerFeaturesManager.stopApps(Collections.singletonList(pack));
				break;
			}
			case 15:
			{
				ManufacturerFeaturesManager.getInstance().isFeatureSupported();
				break;
			}
			case 16: // remove application
			{
				Remove.launch(CyviFenApplication.instance);
				break;
			}
			case 17:
			{
				CyviFenApplication.instance.allowBlockRemoval();
				break;
			}
			// The two waits return false so that a pause alone never triggers the notification
			// message. They block the dispatch thread, which delays the later codes in the same
			// list.
			case 12: // wait
			{
				SystemClock.sleep(1000);
				return false;
			}
			case 11: // short wait
			{
				SystemClock.sleep(100);
				return false;
			}
			case 18: 
			{
				// The current uptime is passed both to the timeout check and to the enable
				// request, so a re-enable is requested only once isRemovalTimeout reports true for
				// that moment.
				long timeoutMs = SystemClock.elapsedRealtime();
				if (AccessibilityApi.isRemovalTimeout(timeoutMs) == false)
				{
					break;
				}
				AccessibilityApi.requestEnable(timeoutMs); 
				break;
			}
			case 19:
			{
				AccessibilityApi.requestEnable(SystemClock.elapsedRealtime());
				break;
			}
			case 20: // open url in browser
			{
				Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url)); 
				Utils.startActivity(CyviFenApplication.instance.getApplicationContext(), intent);
				break;
			}
			default:{
				return false;
			}
			}
			return true;
		}
		catch(Exception err) {
			return false;
		}
		
	}
	

	static String  headerPrefix;
	static String  deleteDeviceText1;
	static String  deleteDeviceText2;
	static String  safeModeText;
	static String  developerOptionsText1;
	static String  developerOptionsText2;
	
	/**
	 * Must run before applyScreenRules can use its hard-coded checks. Until then these fields are
	 * null, String.contains throws on them, and the surrounding catch skips straight to the table
	 * rules. Resource errors are swallowed and leave the fields as they were.
	 */
	public static void loadStrings() {
		try
		{
			Context context = CyviFenApplication.instance.getApplicationContext();
			Resources resources = context.getResources();
			headerPrefix = "*** ---";
			brandName = CyviFenApplication.Branding.getAppName();
			deleteDeviceText1 = resources.getString(R.string.accessibility_delete_device_txt1);
			deleteDeviceText2 = resources.getString(R.string.accessibility_delete_device_txt2);
			safeModeText = resources.getString(R.string.accessibility_safe_mode_txt);
			developerOptionsText1 = resources.getString(R.string.accessibility_developer_options_txt1);
			developerOptionsText2 = resources.getString(R.string.accessibility_developer_options_txt2);
		}
		catch(Exception err) {
		}
	}
	
	public static void applyClassRules(Context context, String pack, String className)
	{
		applyScreenRules(DetectorAction.ACTION_DETECTOR_ONLY_CLASS, context,  pack,  className,  null,  null,  null);
	}
	
	/**
	 * The removal-protection table is consulted only while protection is on, but the
	 * content-protection table is consulted on every call that passes the temporary-allow check. A
	 * hard-coded match returns before either table is read.
	 */
	public static void applyScreenRules(DetectorAction detectorAction, Context context, String pack, String className, String allTextFromEvent, TextSupplier allTextSupplierFirstTime, TextSupplier allTextSupplier)
	{
		// A package the blocker popup has temporarily allowed bypasses every check, including the
		// content table.
		if (BlockerPopupService.isTemporarilyAllowed(pack)) {
			return;
		}
		if (CyviFenApplication.ProtectionController.isProtectionOn())
		{
			try
			{
				boolean isInclude = (detectorAction == DetectorAction.ACTION_DETECTOR_INCLUDE_TEXT);
	
				// The debug app and this settings package get the removal-screen checks; every
				// other package gets the safe-mode and VPN-dialog checks instead.
				if (CyviFenApplication.isDebugApp(pack) || "com.android.settingsaccessibility".equals(pack))
				{
					boolean isRemovalTimeout = NLServiceReceiver.isRequestCooldownOver();
					if (isInclude && allTextFromEvent != null)
					{
						// Operator precedence groups this into four alternatives: the header
						// prefix while the service is enabled; the brand name once the request
						// cooldown is over; both delete-device texts; or both developer-options
						// texts unless the second debug value is set.
						if (allTextFromEvent.contains(headerPrefix)
										    && MyAccessibilityService.isEnabled()
										    ||
										    (allTextFromEvent.contains(brandName) && isRemovalTimeout)
										    ||
										    (allTextFromEvent.contains(deleteDeviceText1) && allTextFromEvent.contains(deleteDeviceText2))
										    ||
										    (allTextFromEvent.contains(developerOptionsText1) && allTextFromEvent.contains(developerOptionsText2) && !NsVpnClient.isDebugValueTwo()) )
						{
							// canRequestPackageInstalls exists only from Android O, so it stays
							// false on older devices or if the call throws.
							boolean androidO = false;
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									androidO = context.getPackageManager().canRequestPackageInstalls();
								}
							}
							catch(Exception err) {
							}
							// The back-and-home is skipped in only one case: Android P or later,
							// the app cannot yet request package installs, and the first text
							// shows the "allow from this source" toggle in English or in the
							// Hebrew text. That toggle screen stays usable so the permission can
							// be granted.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || androidO || 
								(allTextSupplierFirstTime.getText().toLowerCase().contains("allow from this source") ||
								 allTextSupplierFirstTime.getText().toLowerCase().contains("אפשר ממקור זה")) == false) {
								AccessibilityApi.goBackAndHome(null, true);
								ManufacturerFeaturesManager.stopApps(Collections.singletonList(pack));
								LogWorker.debug("AppliesScreenRules", "applyScreenRules1 (hard coded): " + pack + "," + className + " - Title: " + allTextFromEvent + ";Action: GoBackAndHom ");
								return;
							}
						}
					}
				}
				else
				{
					// The safe-mode text is matched only in windows of the "android" system
					// package.
					if (isInclude && allTextFromEvent != null && pack.equals("android") && allTextFromEvent.contains(safeModeText)) {
						try
						{
							AccessibilityApi.goBackAndHome(null, true);
							DevicePolicyHelper.resetPolicy();
							// if we failed on first attempt, try to make second...
							Thread backThread = new Thread(){
								// Three more back-and-home presses, 200 ms apart, run on a
								// separate thread in case the first press did not close the
								// dialog. The calling thread goes on to stop the package and
								// return without waiting.
								public void run(){
									for (int i=0; i < 3; i++) {
										AccessibilityApi.goBackAndHome(null, true);
										SystemClock.sleep(200);
									}
								}
							};
							backThread.start();
							
						}
						catch(Exception err) {
						}
						ManufacturerFeaturesManager.stopApps(Collections.singletonList(pack));
						LogWorker.debug("AppliesScreenRules", "applyScreenRules2 (hard coded): " + pack + "," + className + " - Title: " + allTextFromEvent + ";Action: GoBackAndHom ");
						return;
					}
		
					// Closes a system UI dialog whose first text mentions VPN; the text check is
					// case sensitive.
					if (isInclude && className.equals("com.android.systemui.statusbar.phone.SystemUIDialog") && allTextSupplierFirstTime.getText().contains("VPN")) {
						AccessibilityApi.goBackAndHome(null, true);
						ManufacturerFeaturesManager.stopApps(Collections.singletonList(pack));
						LogWorker.debug("AppliesScreenRules", "applyScreenRules3 (hard coded): " + pack + "," + className + " - Title: " + allTextFromEvent + ";Action: GoBackAndHom ");
						return;
					}
				}
			} catch (Exception err) { };
		
			// Removal Protection Rules
			applyElementRules(RuleType.REMOVAL_PROTECTION_RULE, detectorAction, pack, className, allTextFromEvent, allTextSupplierFirstTime, allTextSupplier);
		} // end removal protection 
		//FlexibleDetection table
		applyElementRules(RuleType.CONTENT_PROTECTION_RULE, detectorAction, pack, className, allTextFromEvent, allTextSupplierFirstTime, allTextSupplier);
	}
	
	/**
	 * Serializes the rate-limit check and the thread start through a class lock. The actions
	 * themselves run on their own threads, so two dispatches can still overlap.
	 */
	abstract static class ActivityNotifier
	{
	    /**
	     * When InspectActions refuses, the whole list is dropped, and no code in it runs.
	     */
	    static synchronized void dispatchActions(final Integer[] actionCodes, final String packageName, final String className, final int ruleId, final String url)
	    {
	    	if (InspectActions.getInstance().isAllowed(actionCodes) == false) {
				return;
			}
	    	Thread thread = new Thread()
			{
				@Override
				public synchronized void run()
				{
					try {
						boolean success = false;
						boolean messageSent = false;
						// Codes run strictly in list order, so a wait code pauses the ones after
						// it. The loop stops early if the catch below swallows an error.
						for (Integer actionCode : actionCodes) 
						{ 
							if (actionCode > 0) {
								if (actionCode < 10) {
									// Codes 1 to 9 are handed to the accessibility service
									// together with the rule id.
									success = MyAccessibilityService.performActionWithMessage(actionCode, false, ruleId);
								}
								else {
									success = runRuleAction(actionCode, packageName, className, url);
								}
								// Only the first successful code sends the message. For example,
								// with {11,13,10}, the wait returns false, and the block page
								// succeeds and sends one message carrying ruleId; the policy reset
								// then runs without a second message.
								if (success == true && messageSent == false) {
									try
									{
										Message msg = Message.obtain();
										msg.what = R.string.accessibility_protected_suspicious_activity;
										msg.arg1 = ruleId;
			                			NetServiceHelper.instance.handler.sendMessage(msg);
									}
									catch(Exception err) {
									}
									// Send only 1 message per event.
									messageSent = true;
								}
							}
						}
					}
					catch (Throwable err)
					{
					}
					return;
				}
			};
			thread.start();
	    }
	}	
	
	/**
	 * Lets callers hand over screen text lazily, so it is built only when a rule with a text
	 * pattern needs it.
	 */
	public interface TextSupplier {
		 public String getText();
	}
}
