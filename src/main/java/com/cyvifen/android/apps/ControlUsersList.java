/*
 * Loads its timetable from storage when it is built. After each successful setAllParts and each
 * refresh, the detector recomputes its tracker. getVersion reads the slot for the current part of
 * the week. refresh checks the detector for null; setAllParts does not, and any exception there
 * returns false.
 */
package com.cyvifen.android.apps;

/**
 * Weekly timetable of control users; changes refresh the current
 * AppsDetector tracker.
 */
public class ControlUsersList extends WeekTimetable {
    ControlUsersList() {
        super("ControlUsers");
        loadFromStorage();
    }

    @Override
    public boolean setAllParts(String data, boolean update) {
        try{
            boolean res = super.setAllParts(data, update);

            if (res)
                AppsDetector.instance.updateCurrentTracker();

            return res;
        }catch(Exception ignored){}

        return false;
    }

    int getVersion()
    {
        return slots.get(currentPartOfWeek());
    }

    void refresh()
    {
        super.updateCurrentPart();
        if(AppsDetector.instance != null)
            AppsDetector.instance.updateCurrentTracker();
    }
}
