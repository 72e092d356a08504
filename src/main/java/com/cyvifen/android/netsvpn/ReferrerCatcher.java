/*
 * Receives install-referrer broadcasts and keeps the referrer in application state and
 * preferences; NsVpnClient also passes a plugin-supplied referrer to storeReferrer.
 */
package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.google.ads.conversiontracking.InstallReceiver;

public class ReferrerCatcher extends BroadcastReceiver
{

    
    public ReferrerCatcher()
    {
    }

    /**
     * Null is ignored, so this method never clears a stored referrer.
     */
    public static void storeReferrer(String from) {
        if (from != null) {
            CyviFenApplication.ProtectionState.referrer = from;
            Preferences.getInstance().putString("Referrer", from);
        }
    }
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            BaseBundle extras = intent.getExtras();
            if(extras != null)
            {
                String s = extras.getString("referrer");
                
                // The broadcast is forwarded to the conversion-tracking receiver only when a
                // referrer string is present; exceptions are swallowed.
                if(s != null) {
                    storeReferrer(s);
                    (new InstallReceiver()).onReceive(context, intent);
                }
            }
            
        }
        catch(Exception exception) { }
        
    }
}
