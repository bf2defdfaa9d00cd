/* Stand-in for Google Mobile Ads (not the real SDK): an ad request; no ad network is asked. */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
