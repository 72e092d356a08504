/*
 * Keeps one GoogleApiClient, built from the application instance, with this object registered as
 * both its connection and failure listener. Callers use connect to start or check the connection,
 * disconnect to end it, and isConnected to poll it. After a failure it waits one minute, then
 * calls isReadyForRequests on the callbacks.
 */
package location;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.log2.LogWorker;
import k4.i_2;

/**
 * Manage the connection to the google services.
 */
class LocationClient2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	final String TAG = "MyGoogleApiClient";

	LocationClient callbacks;

	private GoogleApiClient client;

	private static LocationClient2 instance;
	/**
	 * Only the first call's callbacks are kept; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static LocationClient2 getInstance(LocationClient callbacks) {
		if (instance==null) {
			instance=new LocationClient2(callbacks);
		}
		return instance;
	}

	public LocationClient2(LocationClient callbacks) {
		this.callbacks=callbacks;
		GoogleApiClient.Builder builder=new GoogleApiClient.Builder(CyviFenApplication.instance);
		builder.a(i_2.a);
		builder.b(this);
		builder.c(this);
		client = builder.d();

	}

	/**
	 * Returns false only when it has just started connecting. If anything throws, the error is
	 * logged and true is returned.
	 */
	public boolean connect ()
	{
		try
		{
			LogWorker.debug(TAG, "on connect");
			// neither connected nor connecting: start connecting and report not ready yet
			if (!client.j() && !client.k())
			{
				client.d();
				return false;
			}
			return true;
		}
		catch (Throwable e)
		{
			LogWorker.logImportant(TAG, "Connect - get error: "+e);
		}
		return true;
	}

	void disconnect() {
		client.e();
	}

	public boolean isConnected() {
		return client.j();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The sleep blocks whichever thread delivers this callback for the full minute.
		SystemClock.sleep(60000); //1 minute
		callbacks.isReadyForRequests();
	}

}
