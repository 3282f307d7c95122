// Stand-in for Facebook Audience Network's Ad type (com.facebook.ads.Ad), written for this
// project: not the vendor's code. The type the listener callbacks name.
package com.facebook.ads;

public interface Ad {
}
