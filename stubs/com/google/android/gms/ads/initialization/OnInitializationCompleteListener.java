// Stand-in for the Google Mobile Ads SDK listener OnInitializationCompleteListener (a functional interface).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
