// Stand-in for the Google Mobile Ads SDK's errors.
package com.google.android.gms.ads

/**
 * Carries no code, message or domain, unlike the SDK's AdError.
 */
open class AdError

class LoadAdError : AdError()
