/* Stand-in for Google Mobile Ads (not the real SDK): handed to the initialisation listener. */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {}
