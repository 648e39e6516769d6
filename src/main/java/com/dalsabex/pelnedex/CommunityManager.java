package com.dalsabex.pelnedex;

/**
 * The community feed's entry point that SkinFeedFragment calls: sign-in state and the skin pages,
 * handed on to UserSession (the backend client).
 */
public class CommunityManager {

    public enum SortType { POPULAR, RECENT, FEEDS }

    public interface Callback extends UserSession.ApiCallback {
    }

    private static CommunityManager instance;

    public static synchronized CommunityManager getInstance() {
        if (instance == null) {
            instance = new CommunityManager();
        }
        return instance;
    }

    public boolean isSignedIn() {
        return UserSession.getInstance().isLoggedIn();
    }

    public void getCommunitySkins(String userId, String keyword, SortType type, int width, String cursor, Callback callback) {
        UserSession.getInstance().getCommunitySkins(userId, keyword, UserSession.ApiSkinType.valueOf(type.name()), width, cursor, callback);
    }
}
