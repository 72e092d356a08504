/*
 * Activity that asks the user to return to the main user, or shows two messages asking them not to
 * go to the guest user when return_from_guest is true. Back presses are ignored. After more than
 * three showings, counted in showCount, the activity closes at once.
 */
package com.cyvifen.android.apps;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import theme.ThemeColors;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.DynamicScreen;
import com.cyvifen.android.netsvpn.Preferences;

public class UserNotPermitted extends HiddenActivity {
    /**
     * Counted in memory and copied to the "ShowsCounter" preference each time the screen is built.
     * Example: launches seeing 0 through 3 build the screen, and the fifth launch sees 4 and
     * finishes.
     */
    public static int showCount = 0;

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips the try and its finally, so the counter stops at 4 once the limit
        // is reached.
        if(showCount > 3) {
            finish();
            return;
        }
        try {
            Intent myIntent = getIntent();
            Bundle extras = myIntent.getExtras();

            // Missing extras are treated as not returning from the guest user.
            boolean returnFromGuest = (extras != null && extras.getBoolean("return_from_guest"));
            DynamicScreen ds = new DynamicScreen(this);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
            params.gravity = Gravity.CENTER;
            params.setMargins(margin * 3, margin, margin * 3, margin * 3);
            if (returnFromGuest) {
                ds.createColoredText(R.string.please_dont_go_to_guest1, params, 30, ThemeColors.getTextColor());
                ds.createColoredText(R.string.please_dont_go_to_guest2, params, 25, ThemeColors.getTextColor());
            }else{
                ds.createColoredText(R.string.please_return_to_main_user, params, 30, ThemeColors.getTextColor());
            }
        }
        catch(Exception e){}
        finally{
            // Runs even when building the screen throws, so a failed showing still counts toward
            // the limit.
            Preferences.getInstance().putInt("ShowsCounter", ++showCount);
        }
    }
}
