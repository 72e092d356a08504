/*
 * Activity that shows a single OK dialog telling the user a reboot is needed after the VPN was
 * revoked; pressing OK closes the activity.
 */
package com.cyvifen.android.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;

public class NeedToDoRebootAfterVpnRevoke  extends HiddenActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

            String str_message = "";
            // A missing or empty EXTRA_MESSAGE_STRING falls back to the default reboot message
            // resource.
            try { str_message = getIntent().getStringExtra("EXTRA_MESSAGE_STRING"); } catch (Exception e){}
            if(str_message != null && str_message.length() > 0) {
                builder1.setMessage(str_message);
            } else {
                builder1.setMessage(R.string.need_to_reboot_after_vpn_revoke);
            }
            builder1.setPositiveButton(
                    R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing the host activity as well as the dialog, so no blank
                            // activity remains.
                            finish();
                        }
                    });

            builder1.show();



        } catch (Throwable e) {
        }
    }

    @Override
    public void onBackPressed() {
        // finish() after super.onBackPressed makes sure the activity closes even if the default
        // back handling did not finish it.
        super.onBackPressed();
        finish();
    }



}
