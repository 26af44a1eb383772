// Stand-in for the Google Mobile Ads SDK type InitializationStatus: an empty marker, nothing to report here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
