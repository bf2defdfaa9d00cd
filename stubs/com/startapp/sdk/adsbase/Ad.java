/* Stand-in for the Start.io SDK (not the real SDK): what its listeners are handed. */
package com.startapp.sdk.adsbase;

public class Ad {}
