// Stand-in for the Google Mobile Ads SDK class NativeAd: only used as a field type; never loaded here.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
