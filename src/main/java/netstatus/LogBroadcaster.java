package netstatus;

import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import messaging.MessageHandler;

public abstract class LogBroadcaster
{
	public static void broadcastMessage(String message)
	{
		CyviFenApplication.ProtectionController.setupAdvancedSettings(message);
		AdminActivity.SafeModeState.requestSafeModePrevention(message);
		MessageHandler.handle(message);
	}
}
