// Stand-in for the Google Mobile Ads SDK class AdRequest: carries nothing, since no ad server exists here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
