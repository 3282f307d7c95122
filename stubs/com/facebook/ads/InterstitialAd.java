// Stand-in for Facebook Audience Network's InterstitialAd, written for this project: not the
// vendor's code. There is no ad server, so an ad never holds anything; the app only releases one
// (nothing in the app creates or loads an ad yet).
package com.facebook.ads;

public class InterstitialAd implements Ad {

    /** Holds no ad, so there is nothing to release. */
    public void destroy() {
    }
}
