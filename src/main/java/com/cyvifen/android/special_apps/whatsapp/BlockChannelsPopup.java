/*
 * Popup of type 2 built from the block_channels layout, with a single close button that dismisses
 * it and runs performAction to leave the current screen.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.accessibility.MyAccessibilityService;

class BlockChannelsPopup extends BasePopupWindow {

    public BlockChannelsPopup(Context aContext, Intent intent) {
        super(aContext, R.layout.block_channels, intent, 2);
    }

    private void onCloseClicked(View v) {
        dismiss(true);
    }

    @Override
    public void bindButtons() {
        buttonListeners.put(R.id.only_close_page_button, (View.OnClickListener) this::onCloseClicked);
    }

    @Override
    public void performAction() {
        try {
            // With the goBackWithId flag set, it clicks the first node matching the back ids
            // configured for the current conversation's app; otherwise it asks the accessibility
            // service for the action. Any failure, such as a missing config, is swallowed.
            if (this.accessibilityEnabled) {
                AccessibilityNodeInfo backButton = WhatsAppGroupManager.findFirstNode(((WhatsAppGroupManager.AppConfig) WhatsAppGroupManager.appConfigs.get(WhatsAppGroupManager.currentConversation)).getBackIds());
                if (backButton != null)
                    backButton.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            } else {
                MyAccessibilityService.performActionWithMessage(1, true, -1);
            }
        } catch (Exception e) {
        }
    }
}
