// Stand-in for AppLovin: initialises, shows nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
