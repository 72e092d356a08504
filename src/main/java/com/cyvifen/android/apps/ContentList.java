/*
 * The constructor registers a server command "tt" for the given name. Its response handler accepts
 * data only when it is exactly 12 × 24 × 7 = 2016 characters long. It then stores the data, moves
 * to the current slot and clears timetable notifications when the new mode is 0 or 1. setAllParts
 * also records whether any slot holds a 1 or a 2, and toJson reduces the output to IsEnabled false
 * when none does.
 */
package com.cyvifen.android.apps;

import com.cyvifen.android.netsvpn.CyviFenRequests;
import com.cyvifen.android.netsvpn.UserNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekly content timetable received from the server; its current slot
 * sets the AppRegistry mode.
 */
public class ContentList extends WeekTimetable {
    public boolean hasBlockedLevels = false;

    ContentList(String name)
    {
        super("Content_" + name);

        new AppListUpdater.ServerCommand("tt", name)
        {
            @Override
            public void onResponse(CyviFenRequests.ServerResponse response)
            {
                // Data of any other length is ignored silently, and the previous timetable stays
                // in force.
                if (data.length() == 12 * 24 * 7)
                {
                    setAllParts(data, true);
                    updateCurrentPart();
                    // Remove timetable warnings since we have
                    // new timetable data
                    switch (AppRegistry.mode) {
                        case 0:
                        case 1:
                            UserNotification.getInstance().removeTimeTableEntries();
                            break;
                    }
                }
            }
        };
    }

    @Override
    boolean setAllParts(String data, boolean update) {
        try
        {
            boolean result = super.setAllParts(data, update);

            if (result)
            {
                // Scans the whole string for the characters '1' or '2'. For example, a string of
                // all '0' with one '2' sets the flag true. The flag is left unchanged when the
                // parent rejects the data.
                hasBlockedLevels = (data.contains(String.valueOf(1)) ||
                        data.contains(String.valueOf(2)));
            }

            return result;
        }catch (Exception ignored){}

        // Any exception from the parent is reported as a failed update.
        return false;
    }

    @Override
    void updateCurrentPart()
    {
        super.updateCurrentPart();

        try{
            // If the lookup throws, AppRegistry.mode keeps its previous value.
            AppRegistry.mode = slots.get(currentPart);
        }catch(Exception ignored){}
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // With no blocked levels, only IsEnabled false is sent and the timetable itself is left
        // out.
        if(!hasBlockedLevels){
            JSONObject json = new JSONObject();
            json.put("IsEnabled", hasBlockedLevels);
            return json;
        }
        else{
            JSONObject json = super.toJson();
            json.put("IsEnabled", true);
            return json;
        }
    }
}
