/*
 * Shared constants fixed once at class load: a flag for Android 11 or later taken from the running
 * SDK level, the id of the select accessibility action, and a fixed list of package names.
 */
package com.cyvifen.android.netsvpn;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

abstract public class VpnConstants
{
    public static final boolean isAndroid11OrLater=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R;
    static public final int selectActionId= AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT.getId();

    public static final String[] vpnPackageNames={"com.cyvifen.android.netsvpn", "con.cyvifen.mobile", "com.rimon.vpn", "com.tom.vpn", "com.etrog.vpn", "com.canopy.vpn", "com.canopy.vpn.filter", "com.nativ.vpn", "com.askan.vpn", "com.safetec.vpn", "com.netsmart.vpn"};
}
