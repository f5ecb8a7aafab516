/*
 * Stand-in for the ad service's AdRequest: the ad service is not served here, so a request
 * carries nothing and reaches no server.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
