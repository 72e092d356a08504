/*
 * Receives Play services location callbacks and forwards each location result to a LocationClient,
 * labelled with the callback's name. Availability changes go only to the base class.
 */
package location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import k4.h_2;

class LocationCallbackRelay extends h_2 {
	
	private final LocationClient callbacks;
	
	LocationCallbackRelay(LocationClient callbacks) {
		this.callbacks=callbacks;
	}
	
	@Override
	public void a(LocationAvailability availability) {
		super.a(availability);
	}
	
	
	@Override
	public void b(LocationResult locationResult) {
		super.b(locationResult);
		callbacks.setLocation("onLocationResult", locationResult.o());
	}
}
