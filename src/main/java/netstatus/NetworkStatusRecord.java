package netstatus;

import com.cyvifen.android.netsvpn.Preferences;

public class NetworkStatusRecord
{
	public boolean wifi = false;
	public boolean mobile = false;
	public boolean vpn = false;

	public void setFlags(boolean wifi, boolean mobile, boolean vpn)
	{
		this.wifi = wifi;
		this.mobile = mobile;
		this.vpn = vpn;
	}

	public static NetworkStatusRecord loadLastRecorded()
	{
		String lastStatus = Preferences.getString("LastRecordedNetworkStatus", "");

		if (lastStatus.isEmpty())
		{
			return null;
		}

		NetworkStatusRecord clone = new NetworkStatusRecord();
		clone.setFlags(isFlagSet(0, lastStatus), isFlagSet(1, lastStatus), isFlagSet(2, lastStatus));

		return clone;
	}

	private static boolean isFlagSet(int index, String lastRecorded)
	{
		return (lastRecorded.charAt(index) == '1');
	}

	public String encode()
	{
		String encoded = "";

		encoded = this.wifi ? encoded + "1" : encoded + "0";
		encoded = this.mobile ? encoded + "1" : encoded + "0";
		encoded = this.vpn ? encoded + "1" : encoded + "0";

		return encoded;
	}

	public void saveStatus(boolean isDisconnected)
	{
		Preferences.getInstance().putString("LastRecordedNetworkStatus", (isDisconnected ? "" : encode()));
	}
}
