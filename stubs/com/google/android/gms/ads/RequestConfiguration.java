/* Stand-in for Google Mobile Ads (not the real SDK): the settings applied to every request. */
package com.google.android.gms.ads;

public final class RequestConfiguration {
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_T = "T";

    private RequestConfiguration() {}

    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(int tag) { return this; }

        public Builder setMaxAdContentRating(String rating) { return this; }

        public RequestConfiguration build() { return new RequestConfiguration(); }
    }
}
