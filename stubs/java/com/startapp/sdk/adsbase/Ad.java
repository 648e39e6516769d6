// Stand-in for Start.io (StartApp): no ad ever fills.
package com.startapp.sdk.adsbase;

public class Ad {
}
