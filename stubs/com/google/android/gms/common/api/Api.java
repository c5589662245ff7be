// Stand-in for Google Play services' API handle (play-services-base, needs the services app on a device): the API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
