/*
 * Places Google Mobile Ads banner and interstitial ads through one lazily created shared instance,
 * and only when Utils.INSTANCE.checkSourceOfAppInstallation returns true. A banner is built and
 * loaded fresh on each showAdMobBannerAd call. An interstitial is fetched ahead of time into
 * mInterstitialAd and later consumed by showInterstitialAd. That method clears the stored ad once
 * it is dismissed or fails to show, can start the next load, and toggles the shared show-open-ad
 * flag in Constants while the ad is on screen. showInterstitialAd calls the caller's Listener
 * whether or not an ad appears, so loads must finish before a show if an ad is wanted.
 */
package com.example.recyclebinapp.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.example.recyclebinapp.utils.Constants;
import com.example.recyclebinapp.utils.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdsManager {
    /**
     * Built from the runtime class name and used as the log tag for every ad event.
     */
    private String TAG = this.getClass().getCanonicalName();

    /**
     * Set only by a successful load callback; reset to null on load failure, on failure to show,
     * and on dismissal, so a non-null value means an ad ready to show.
     */
    private InterstitialAd mInterstitialAd = null;

    private NativeAd nativeAd;

    private static AdsManager mInstance = null;

    /**
     * Creates the instance on the first call only; every later call returns the same object, so
     * the loaded interstitial is shared by every caller.
     */
    public static AdsManager getInstance() {
        if (mInstance == null) {
            mInstance = new AdsManager();
        }
        return mInstance;
    }

    /**
     * Starts the Mobile Ads SDK with the given context.
     */
    public void initializeAds(Context context) {
        MobileAds.initialize(context);
    }

    /**
     * Does nothing when the install-source check fails. Otherwise a new AdView is appended each
     * time, so two calls on the same container leave two banners in it.
     */
    public void showAdMobBannerAd(Activity activity, LinearLayout adsBannerContainer) {
        if (Utils.INSTANCE.checkSourceOfAppInstallation(activity)) {
            adsBannerContainer.setGravity(Gravity.CENTER);
            AdView mAdView = new AdView(activity);
            // The banner width follows the current screen width; see getSizeOfBanner.
            AdSize adSize = getSizeOfBanner(activity);
            mAdView.setAdSize(adSize);
            mAdView.setAdUnitId(AdIds.AdMobBannerId);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            adsBannerContainer.addView(mAdView);
            // Each callback only logs its event; a failed banner is not retried.
            AdListener adListener = new AdListener() {
                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    super.onAdClosed();
                    Log.e(TAG, "onAdClosed: ");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    super.onAdFailedToLoad(adError);
                    Log.e(TAG, "onAdFailedToLoad: " + adError);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    super.onAdOpened();
                    Log.e(TAG, "onAdOpened: ");
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    Log.e(TAG, "onAdLoaded: ");
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    super.onAdClicked();
                    Log.e(TAG, "onAdClicked: ");
                }

                @Override
                public void onAdImpression() {
                    // Code to be executed when an impression is recorded
                    // for an ad.
                    super.onAdImpression();
                    Log.e(TAG, "onAdImpression: ");

                }
            };

            mAdView.setAdListener(adListener);
        }


    }

    /**
     * Turns the display width from pixels into density-independent units and asks for an anchored
     * adaptive banner of that width in the current orientation.
     */
    private AdSize getSizeOfBanner(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates, e.g. 1080 px at density 2.75 gives 392.7, so 392 dp is requested.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The load runs asynchronously, and its result reaches mInterstitialAd only through the
     * callback. A showInterstitialAd call made before then finds null and goes straight to the
     * listener. Each successful load replaces the stored ad.
     */
    public void loadAdMobInterstitialAds(Context context) {
        if (Utils.INSTANCE.checkSourceOfAppInstallation(context)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, AdIds.AdMobInterId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    Log.e(TAG, "add loaded");
                    super.onAdLoaded(interstitialAd);
                    mInterstitialAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // A failed load leaves no ad, so the next show call skips to the listener.
                    mInterstitialAd = null;
                    Log.e(TAG, "onAdFailedToLoad: Inter" + loadAdError);
                }
            });
        }
    }

    /**
     * Lets the caller continue its flow once the interstitial step is over, whether an ad was
     * shown, failed to show, or was never available.
     */
    public interface Listener {
        void interstitialAdClosedCallback();
    }

    /**
     * When isLoad is true, a new interstitial load starts after the current ad is dismissed or
     * fails to show, ready for the next call.
     */
    public void showInterstitialAd(Activity activity,
                                   Listener listener,
                                   boolean isLoad) {
        // Without a loaded ad, or when the install-source check fails, the else branch runs and
        // the listener is called at once.
        if (mInterstitialAd != null && Utils.INSTANCE.checkSourceOfAppInstallation(activity)) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that failed to show is dropped as a dismissed one is.
                    mInterstitialAd = null;
                    listener.interstitialAdClosedCallback();
                    if (isLoad) {
                        loadAdMobInterstitialAds(activity);
                    }
                    Log.e(TAG, "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Clears the shared show-open-ad flag while the interstitial covers the
                    // screen; dismissal sets it back to true.
                    Constants.Companion.setShowOpenAd(false);
                    Log.d(TAG, "The ad was shown.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Constants.Companion.setShowOpenAd(true);
                    // The ad is dropped before the listener runs, so a show call made from inside
                    // the listener falls through to the else branch instead of reusing the spent
                    // ad.
                    mInterstitialAd = null;
                    listener.interstitialAdClosedCallback();
                    if (isLoad) {
                        loadAdMobInterstitialAds(activity);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });
            // Called last so that the full-screen callback above is already attached when the ad
            // appears.
            mInterstitialAd.show(activity);
        } else {
            listener.interstitialAdClosedCallback();
        }
    }
}
