/*
 * Popup of type 1 built from popup_window. It shows one of two layouts depending on the intent's
 * canAskToOpenGroup extra, which defaults to true. When the extra is true, a request button opens
 * the web page for managing the WhatsApp group, passing the group name from the intent. When it is
 * false, only a close button is shown. Closing either way runs the same back navigation as
 * BlockChannelsPopup.
 */
package com.cyvifen.android.special_apps.whatsapp;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;

class GroupRequestPopup extends BasePopupWindow {

    public GroupRequestPopup(Context aContext, Intent intent) {
        super(aContext, R.layout.popup_window, intent, 1);
    }

    private void openGroupPage() {
        // Both the block and this popup are dismissed before the page opens; dismiss(true) also
        // runs performAction, so WhatsApp navigates back first.
        WhatsAppBlockMonitor.dismissBlock();
        this.dismiss(true);
        try {
            HashMap params = new HashMap();

            // The group name is URL-encoded before it goes into URL_PARAMS.
            params.put("group_name", Utils.urlEncode(intent.getStringExtra("groupName")));

            Intent manageGroupIntent = WebSite.createIntentSimple(this.context,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, true);

            manageGroupIntent.putExtra("client_single_page", WebSite.WebSiteScreen.groupManageWhatsappPage);
            manageGroupIntent.putExtra("URL_PARAMS", params);

            Utils.startActivity(this.context, manageGroupIntent);

        } catch (Exception e) {
        }
    }

    private void onCloseClicked(View v) {
        this.dismiss(true);
    }

    private void onRequestPermissionClicked(View v) {
        openGroupPage();
    }

    @Override
    public void bindButtons() {
        // bindButtons runs on each show, and entries put into buttonListeners stay there across
        // shows.
        boolean canAskToOpenGroup = intent.getBooleanExtra("canAskToOpenGroup", true);

        // Each layout has its own close button id, so the listener goes to the button that will be
        // visible.
        this.buttonListeners.put(canAskToOpenGroup ? R.id.close_page_button : R.id.only_close_page_button, (View.OnClickListener) this::onCloseClicked);

        if (!canAskToOpenGroup) {
            view.findViewById(R.id.first_linear).setVisibility(View.GONE);
            view.findViewById(R.id.secondLinear).setVisibility(View.VISIBLE);
            view.findViewById(R.id.request_permission).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.first_linear).setVisibility(View.VISIBLE);
            view.findViewById(R.id.secondLinear).setVisibility(View.GONE);

            view.findViewById(R.id.request_permission).setVisibility(View.VISIBLE);
            this.buttonListeners.put(R.id.request_permission, (View.OnClickListener) this::onRequestPermissionClicked);
        }
    }

    @Override
    public void performAction() {
        try {
            // Same two ways back as BlockChannelsPopup: click the configured back node when the
            // goBackWithId flag is set, otherwise ask the accessibility service; failures are
            // swallowed.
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
