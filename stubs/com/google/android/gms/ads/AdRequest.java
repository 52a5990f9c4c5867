package com.google.android.gms.ads;

/**
 * Stand-in for the ad request: carries nothing, since there is no ad network here.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
