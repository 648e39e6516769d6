// Stand-in for Facebook's profile.
package com.facebook;

public class Profile {
    private final String id;

    public Profile(String id) { this.id = id; }

    public String getId() { return id; }
}
