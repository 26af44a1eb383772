/*
 * Holds ad unit id strings as public constants; AdsManager passes AdMobBannerId to every banner
 * view it builds and AdMobInterId to every interstitial load.
 */
package com.example.recyclebinapp.ads;

public class AdIds {

    public static final String AdMobOpenAdTestingId = "ca-app-pub-3940256099942544/9257395921";
    public static final String AppOpenAdId = "ca-app-pub-XXXXXXXXXXXXXXXX/APP_OPEN_AD_ID";

    public static final String AdMobBannerId = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_ID";

    public static final String AdMobBannerTestingId = "/6499/example/banner";

    public static final String AdMobInterId = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_ID";
    public static final String AdMobInterTestingId = "/6499/example/interstitial";

}
