package com.example.recyclebinapp.utils

/**
 * Holder type for the consent manager of the Google Mobile Ads SDK. SplashActivity keeps a field
 * of this type and asks UserMessagingPlatform for consent itself, so no member is used yet.
 */
class GoogleMobileAdsConsentManager
