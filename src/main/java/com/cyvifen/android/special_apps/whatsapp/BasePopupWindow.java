/*
 * Shows a full-screen, non-focusable overlay inflated from a layout and keyed by an integer popup
 * type. The constructor inflates the view, builds the layout params and registers the popup with
 * MyXmlService under its type, so getPopup can find it later. show asks the subclass to fill
 * buttonListeners in bindButtons, wires those listeners to their view ids, then adds the view.
 * dismiss removes the view and can first run the subclass's performAction.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.settings.AppSettings;

import app.settings.SettingsUpdater;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class BasePopupWindow implements Serializable {

    protected final Context context;
    protected View view;
    protected boolean accessibilityEnabled;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    protected HashMap buttonListeners = new HashMap<>();
    protected int popupType;
    protected Intent intent;


    public BasePopupWindow(Context aContext, int layout, Intent intent, int type) {
        this.context = aContext;
        this.intent = intent;
        this.popupType = type;
        // Read once at construction; subclasses use it to choose how performAction navigates back.
        this.accessibilityEnabled = SettingsUpdater.isFlagSet(AppSettings.goBackWithId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }

        view = ((LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
        layoutParams.gravity = Gravity.CENTER;

        if (Build.VERSION.SDK_INT >= 23) { // Android 6
            windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        }

        registerPopup(type, this);
    }

    /**
     * Returns null when the lookup or cast throws, not only when no popup is registered for the
     * type.
     */
    static BasePopupWindow getPopup(int type) {
        try {
            return (BasePopupWindow) MyXmlService.instancesById.get(type);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Each entry maps a view id to its click listener. An id missing from the layout makes
     * findViewById return null, and the failure skips only that entry.
     */
    private void attachListeners() {
        for (Map.Entry entry : (Set<Map.Entry>) buttonListeners.entrySet()) {
            try {
                int id = (Integer) entry.getKey();
                View.OnClickListener listener = (View.OnClickListener) entry.getValue();
                View element = view.findViewById(id);
                element.setOnClickListener(listener);
            } catch (Exception ignored) {
            }

        }
    }

    public abstract void bindButtons();

    public abstract void performAction();

    protected void registerPopup(int type, BasePopupWindow popup) {
        MyXmlService.registerInstance(type, popup);
    }

    /**
     * Does nothing if the view is not attached. With remove true, performAction runs before the
     * view is taken off screen. Any exception is swallowed.
     */
    public final void dismiss(boolean remove) {
        try {

            if (view.getParent() == null)
                return;

            if (remove)
                performAction();
            windowManager.removeView(view);
        } catch (Exception e) {
        }
    }

    public final void show() {

        try {

            // Calling show twice would add the same view again, so an attached view returns here
            // before the buttons are rebound.
            if (view.getWindowToken() != null || (view.getParent() != null))// already attached
                return;

            bindButtons();
            attachListeners();
            windowManager.addView(view, layoutParams);
        } catch (Exception e) {
        }
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }


}
