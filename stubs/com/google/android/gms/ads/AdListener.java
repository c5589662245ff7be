// Stand-in for Google Mobile Ads (needs the services app on a device): the banner's listener type (callers pass null).
package com.google.android.gms.ads;

public abstract class AdListener {
}
