/*
 * Each received broadcast refreshes the wallpaper by creating a new WallpaperHelper and calling
 * updateWallpaper. The static synchronized refreshWallpaper lets other code trigger the same
 * refresh, one at a time.
 */
package com.cyvifen.android.design;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wallpaper.WallpaperHelper;

public class WallpaperChangedReceiver extends BroadcastReceiver {
    
    public synchronized static void refreshWallpaper() {
        WallpaperHelper wallpaperHelper = new WallpaperHelper();
        wallpaperHelper.updateWallpaper();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        WallpaperChangedReceiver.refreshWallpaper();
    }    
        
}
