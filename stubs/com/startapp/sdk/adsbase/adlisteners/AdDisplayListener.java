/* Stand-in for the Start.io SDK (not the real SDK): what a shown ad reports. */
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdDisplayListener {
    void adDisplayed(Ad ad);

    void adHidden(Ad ad);

    void adNotDisplayed(Ad ad);

    void adClicked(Ad ad);
}
