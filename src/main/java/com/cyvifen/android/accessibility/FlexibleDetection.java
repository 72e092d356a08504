/*
 * Turns the rule string from settings into ScreenElement objects and files them in a two-level
 * array of maps, first by rule type code and then by detector action code. Each map is keyed by
 * "package-class", or by package alone for notification rules. loadScreenElements rebuilds the
 * whole table on each call, and clearScreenElements empties it when the setting is blank.
 * AppliesScreenRules reads elementMaps directly, and ScreenElement.doesNotMatch does the text
 * tests.
 */
package com.cyvifen.android.accessibility;

import app.settings.AppSettings;

import app.settings.SettingsUpdater;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.log2.LogWorker;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Flexible mechanism which uses general user remote defined table.
 * Each rule of the rules string is parsed into a ScreenElement and stored
 * in a map per rule type and detector action.
 */
public abstract class FlexibleDetection
{
	public static class ScreenElement
	{
		public String toString()  {
			return ("[ScreenElement: " + ruleId + "," + packageName +	"," + className + ";" + action + ";Actions: " +
					Arrays.toString(actionCodes) + ";actionCodesWithoutAcc: " + Arrays.toString(actionCodesWithoutAcc) + 
					";isForNotification: " + isForNotification + ";]");
		}
		/**
		 * Fields, separated by ':', are: id, package, class, title regex, text regex, extra-text
		 * regex, action codes, codes without accessibility, rule-type index, detector index, URL.
		 * Any parse error leaves the defaults set so far and enabled false. For example,
		 * "5:com.x:Main:::pay:13" has 7 fields, so it gives an enabled include-text removal rule
		 * with key "com.x-Main" and action {13}.
		 */
		ScreenElement(String[] paramString) {
			ruleId 	  = 0;
			packageName = "";
			className = "";
			titlePattern = null;
			textPattern = null;
			extraTextPattern = null;
			actionCodes = null;
			actionCodesWithoutAcc = null;
			isForNotification = false;
			enabled = false;
			action = DetectorAction.ACTION_DETECTOR_INCLUDE_TEXT;
			url = "";
			ruleType = RuleType.REMOVAL_PROTECTION_RULE;
			
			try
			{
				ruleId = Integer.parseInt(paramString[0]);
				
				packageName = paramString[1];
				// A rule without a package is left disabled.
				if (packageName.length() <= 0) {return;}
				className 	= paramString[2];
				
				if (className.equals("notification.rules.detect"))
				{
					isForNotification = true;
					ruleType = RuleType.NOTIFICATION_RULE;
				}
				// Notification rules are keyed by package only; every other rule uses
				// "package-class", which is the form that the screen lookup builds.
				key = isForNotification? packageName : new StringBuilder().append(packageName).append("-").append(className).toString();
				
				// An empty field leaves that pattern null, which matches any text. Patterns are
				// built from lower-cased rule text and are searched against lower-cased screen
				// text.
				titlePattern   = (paramString[3].isEmpty())? null : Pattern.compile(normalizeRuleText(paramString[3]));
				textPattern    = (paramString[4].isEmpty())? null : Pattern.compile(normalizeRuleText(paramString[4]));
				extraTextPattern  = (paramString[5].isEmpty())? null : Pattern.compile(normalizeRuleText(paramString[5]));
				Integer[] actions = parseActionCodes(paramString[6]);
				if (actions == null || actions.length <= 0) {
					return;
				}
				actionCodes = actions;
				
				// A rule with just the seven basic fields is enabled with the default type and
				// mode. With 8 or 9 fields, or an empty type field, it stays disabled, because
				// only a non-empty detector field turns it on again.
				if (paramString.length <= 7) {
					enabled = true;
					return;
				}
				
				actionCodesWithoutAcc = parseActionCodes(paramString[7]);
				
				if (paramString.length <= 8) {
					return;
				}
				
				if (paramString[8].isEmpty() == false) {
					if (isForNotification == false) {
						int idx = Integer.parseInt(paramString[8]);
						// An index outside the enum range throws, and the element stays disabled.
						ruleType = ruleTypes[idx];
					}
					if (paramString.length <= 9) {
						return;
					}
					if (paramString[9].isEmpty() == false) {
						int detectorIdx = Integer.parseInt(paramString[9]);
						action = detectorActions[detectorIdx];
						enabled = true;
						if (paramString.length > 10) {
							// The URL field is URL-decoded, so it can hold characters such as ':'
							// or ';' that would otherwise break the splitting.
							url	= URLDecoder.decode(paramString[10]);
						}
					}
				}
			} catch (Exception localException) { };
		}
		
		boolean enabled;
		int ruleId;
		public Integer[] actionCodes;
		public Integer[] actionCodesWithoutAcc;
		public Pattern titlePattern, 
		        textPattern, 
		        extraTextPattern;
		boolean isForNotification;
		String packageName, className;
		private String key;
		DetectorAction action;
		String url;
		private RuleType ruleType;
		
		/**
		 * Splits a comma list into an array of the same length. Entries that are not positive or
		 * not numeric stay null, so "13,x,0" gives {13,null,null}.
		 */
		private Integer[] parseActionCodes(String actionStrings)
		{
			if (actionStrings != null && !actionStrings.isEmpty()) {
				String[] actions = actionStrings.split(",");
				int count = actions.length;
				if (count <= 0) {
					return null;
				}
				Integer[] codes = new Integer[count];
				// codes that are not positive stay null
				for (int i = 0; i < count; i++) {
					try
					{
						int code = Integer.parseInt(actions[i]);
						if (code > 0) {
							codes[i] = code;
						}
					} catch(NumberFormatException ignored) {
					}
				}
				return codes;
			}
			return null;
		}

		/**
		 * Returns true only when a pattern is set and no part of the lower-cased text matches it.
		 * A null pattern never rejects.
		 */
		public boolean doesNotMatch(Pattern paramString, String text)
		{
			return  ((paramString != null && paramString.matcher(text.toLowerCase(Locale.ENGLISH)).find() == false));
		}
	}
	
	/* each screen element is kept by rule type and detector action,
	 * keyed by package/class.
	 */
	static int maxScreenElements = 10;
	/**
	 * Indexed [RuleType code][DetectorAction code]. It is null until the first load; individual
	 * maps are null after a clear or after an aborted load.
	 */
	static HashMap[][] elementMaps;
		
	public static void loadScreenElements() {
		try
		{
			// Rules are separated by ';'. An empty setting clears the table instead of leaving
			// stale rules in place.
			String rulesText = SettingsUpdater.getSettings().getValue(AppSettings.screenElementsRules);
			if (rulesText.length() == 0)
			{
				// clear elements - we don't have rules
				clearScreenElements();
				return;
			}
			// Calling values() initializes both enums first, and their constructors are what set
			// actionCount and ruleTypeCount. The counts must therefore be ready before the array
			// below is sized (2 actions by 3 types).
			detectorActions = DetectorAction.values();
			ruleTypes = RuleType.values();
	        elementMaps = new HashMap[ruleTypeCount][actionCount];
	        String[] splittedRules = rulesText.split(";");
	    	// By this point elementMaps is already a new array full of null maps, so a list of
	    	// more than 1000 rules leaves no rule in force until a later load succeeds.
	    	if (splittedRules.length > 1000)
	    	{
	    		LogWorker.logNormal("FlexibleDetection", "got too much elements for CreateScreenElementsToCatch");
	    		return;
	    	}
	    	for (int ruleTypeIndex = 0; ruleTypeIndex < elementMaps.length; ruleTypeIndex++)
	        {
	        	if (elementMaps[ruleTypeIndex] == null) {
	        		elementMaps[ruleTypeIndex] = new HashMap[actionCount];
	        	}
	        	for(int actionIdx = 0; actionIdx < actionCount; actionIdx++)
			    {
	        		if (elementMaps[ruleTypeIndex][actionIdx] == null) {
	        			elementMaps[ruleTypeIndex][actionIdx] = new HashMap();
	    		    }
	    		    // Each map is cleared first, so the table holds only rules from this load.
	    		    elementMaps[ruleTypeIndex][actionIdx].clear(); 
			    }
	        }
	        for (String rule : splittedRules)
	        {
	        	try
	        	{
			        ScreenElement element = new ScreenElement(rule.split(":"));
			        // A later rule with the same key replaces an earlier one in the same map.
			        if (element.enabled)
			        {
				        DetectorAction actionType = element.action;
				        HashMap[] ruleMaps = elementMaps[element.ruleType.getCode()];
				        // ALL has code -1 and no map of its own, so the element is placed in every
				        // mode's map.
				        if (actionType == DetectorAction.ACTION_DETECTOR_ALL) // it copy in all detect modes 
					    {
				        	for(int actionIdx = 0; actionIdx < actionCount; actionIdx++)
						    {
						        ruleMaps[actionIdx].put(element.key, element);
						    }
					    }
				        else
				        {
				            ruleMaps[actionType.getCode()].put(element.key, element);
				        }
			        }
		        } catch (Exception alse) {
		        	LogWorker.logNormal("FlexibleDetection", "tring to add element to ScreenElementsToCatch " + alse);
		        }
	        }
		} catch (Exception err) {
		}
	}

	/**
	 * Puts the app's branding into the rule text, then lower-cases it so it matches screen text
	 * that doesMatch also lower-cases.
	 */
	private static String normalizeRuleText(String rawRule) {
		String branded = rawRule.replace("Examplenet Guard", CyviFenApplication.Branding.getAppName());
		return branded.replace("examplenet", "sampleshield").toLowerCase();
	}
	
	enum DetectorAction
	{
		ACTION_DETECTOR_ALL(-1),
		ACTION_DETECTOR_INCLUDE_TEXT(0),
		ACTION_DETECTOR_ONLY_CLASS(1); 
		
		private final int code;
		DetectorAction(int code) {
	    	this.code = code;
	    	// ALL is left out of the count, so actionCount is the number of real per-mode maps.
	    	if (code >= 0) {actionCount++;}
	    }

		public int getCode() {
	        return code;
	    } 
	}
	
	private static DetectorAction[] detectorActions;
	
	enum RuleType
	{
		REMOVAL_PROTECTION_RULE,
		CONTENT_PROTECTION_RULE,
		NOTIFICATION_RULE;
		
		private final int code;
		RuleType()
		{
	    	// ruleTypeCount grows once per constant, giving the first size of elementMaps.
	    	ruleTypeCount++;
			this.code = this.ordinal();
	    }

		public int getCode() {
	        return code;
	    } 
	}
	
	private static int actionCount,ruleTypeCount;
	
	private static RuleType[] ruleTypes;
	
	/**
	 * Empties each map and sets it to null; a null map makes applyElementRules return with no
	 * match.
	 */
	private static void clearScreenElements()
	{
		if (elementMaps == null)
			return;
	    for(int i = 0; i < elementMaps.length; i++)
	    {
	    	if (elementMaps[i] == null)
	    		continue;
	    	
	    	for(int j = 0; j < elementMaps[i].length; j++)
			{
	    		if (elementMaps[i][j] == null)
	    		{
	    			continue;
	    		}
	    		elementMaps[i][j].clear();
	    		elementMaps[i][j] = null;
			}
	    }
	}
}
