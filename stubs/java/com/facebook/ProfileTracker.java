// Stand-in for Facebook's profile tracker: no profile ever changes here.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {}
}
