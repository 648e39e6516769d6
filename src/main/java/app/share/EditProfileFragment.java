package app.share;

import com.dalsabex.pelnedex.community.CommunityEditProfileFragment;

/**
 * The profile editor that CommunityActivity opens: CommunityEditProfileFragment, under the name and
 * the members its caller uses. Its first page is the one that back leaves from.
 */
public class EditProfileFragment extends CommunityEditProfileFragment {

    public static EditProfileFragment newInstance(String data) {
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(CommunityEditProfileFragment.newInstance(data).getArguments());
        return fragment;
    }

    public boolean isFaceMode() {
        return isFirstPage();
    }

    public void goBack() {
        setBackPage();
    }
}
