/*
 * Declares a native lookup of the uid behind a remote address and port.
 */
package com.cyvifen.android.netsvpn;

public abstract class ProcNetParser
{
	public static native int getUidForAddress(int remoteIpAddress, int remotePort);
	static
	{
		System.loadLibrary("proc_net");
	}
}
