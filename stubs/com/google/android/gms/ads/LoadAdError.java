// Stand-in for the Google Mobile Ads SDK class LoadAdError: the error every ad load in this build
// reports (code 3, "No ad server in this build").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
