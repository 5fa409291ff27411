package com.obrotro.utilities.calculation;

import java.io.Serializable;

/**
 * A negative variance marks a filter that has not been initialised yet.
 */
@Deprecated
public class Kalman implements Serializable {
	private static final long serialVersionUID = 5974584003522438162L;
	
	/**
	 * The accuracy argument is not stored; MinAccuracy is always 1.0.
	 */
	public Kalman(double accuracy) {
		this.MinAccuracy = 1.0;
		this.variance = -1;
	}
	
	private boolean _isInitialized = false;
	private double variance;
	private final double MinAccuracy;

	public double lat;
	public double lng;
	public long timestamp;
	double speedms;
	
	public boolean isInitialized(){
		return _isInitialized;
	}
	
	public double getAccuracy() {
		// An uninitialised filter (negative variance) has the minimum accuracy, not the root of -1.
		return variance < 0 ? MinAccuracy : Math.max(MinAccuracy, Math.sqrt(variance));
	}
	
	public synchronized void init(double lat, double lng, double accuracy, long timestamp){
		this.lat = lat;
		this.lng = lng;
		this.variance = accuracy * accuracy;
		this.timestamp = timestamp;	
		_isInitialized = true;
	}
	
	public synchronized void update(double lat, double lng, long timestamp){
		update(lat, lng, getAccuracy(), speedms, timestamp);
	}	
	
	public synchronized void update(double lat, double lng, double accuracy, long timestamp){
		update(lat, lng, accuracy, speedms, timestamp);
	}
	
	double difflat;
	double difflng;
	double diffspeed;
	/**
	 * Accuracy is raised to at least MinAccuracy, so the gain's denominator is never zero.
	 */
	public synchronized void update(double lat, double lng, double accuracy, double speedms, long timestamp){
		if (accuracy < MinAccuracy) accuracy = MinAccuracy;
		if (variance < 0) {
			// If variance < 0, object is unitialised, so initialise with current values
			this.timestamp = timestamp;
			this.lat = lat;
			this.lng = lng;
			variance = accuracy * accuracy;
			this.speedms = speedms;
		} else {
			// Else apply Kalman filter methodology
			long timeInc = timestamp - this.timestamp;
			if (timeInc > 0) {
				// time has moved on, so the uncertainty in the current position increases
				variance += timeInc / 1000d * speedms * speedms;
				this.timestamp = timestamp;
			}
			// Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
			// Because K is dimensionless, it doesn't matter that variance has different units to lat and lng
			double K = variance / (variance + accuracy * accuracy);
			// apply K
			this.lat += K * (difflat = lat - this.lat);
			this.lng += K * (difflng = lng - this.lng);
			this.speedms += K * (diffspeed = speedms-this.speedms);
			// new Covarariance  = (1-K) * Covariance
			variance = (1 - K) * variance;
			
		}
	}
	
	/**
	 * Reapplies the last update's differences with the gain grown to the given time. If the
	 * timestamp is not after the last update, both entries stay 0.
	 */
	public synchronized double[] predict(long timestamp, double accuracy){
		long timeInc = timestamp - this.timestamp;
		double[] result = new double[2];
		if (timeInc > 0) {		
			// time has moved on, so the uncertainty in the current position increases
			double fvariance = variance + timeInc / 1000d * speedms * speedms;
			// Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
			// Because K is dimensionless, it doesn't matter that variance has different units to lat and lng
			double K = fvariance / (fvariance + accuracy * accuracy);
			result[0] = lat + K * difflat;
			result[1] = lng + K * difflng;
		}
		return result;		
	}
}
