/*
 * Holds one purchase's details and persists them field by field in Preferences under fixed keys:
 * load reads each key back and save writes them.
 */
package com.cyvifen.android.installation_flow;

import com.cyvifen.android.netsvpn.Preferences;

public class PurchaseRecord 
{
public String sku = "";
public String purchaseId = "";
public String token = "";
public String walletOrderId = "";
public long time = 0;
boolean isMine = false;
boolean isRecent = false;
boolean reported = false;
long updateTime = 0;




	/**
	 * Each stored value falls back to the field's current value, so missing keys leave fields
	 * unchanged.
	 */
	void load()
	{
		sku = Preferences.getString("Sku", sku);
		purchaseId = Preferences.getString("PurchaseId", purchaseId);
		token = Preferences.getString("Token", token);
		walletOrderId = Preferences.getString("WalletOrderId", walletOrderId);
		time = Preferences.getLong("Time", time);
		isMine = Preferences.getBoolean("IsMine", isMine);
		reported = Preferences.getBoolean("Reported", reported);
		updateTime  = Preferences.getLong("UpdateTime", updateTime );
		// Derived on every load and never written by save; an updateTime of 0 always gives false.
		isRecent = updateTime + 86400000L > System.currentTimeMillis(); //isRecent or fresh within last 24 hours

	}
	
	void save()
	{
		Preferences.getInstance()
			.putString("Sku", sku)
			.putString("PurchaseId",purchaseId)
			.putString("Token",token )
			.putString("WalletOrderId",walletOrderId )
			.putLong("Time",time)
			.putBoolean("IsMine", isMine)
			.putBoolean("Reported", reported)
			.putLong("UpdateTime", updateTime );
	}
}
