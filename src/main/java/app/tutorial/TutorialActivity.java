/*
 * Builds a ViewPager in code and fills it with one tutorial page for each item read from the
 * launching intent, giving every page the same options. The pager's view id is saved and restored
 * because FragmentPagerAdapter names its fragments after the container id. With the same id, the
 * fragments it re-adds after recreation are found again instead of duplicated.
 */
package app.tutorial;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellador.tutorial.TutorialOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the tutorial that Tutorial.Builder packed into the intent: one TutorialFragment
 * for each item map, with the shared options. Back closes it.
 */
public class TutorialActivity extends FragmentActivity
{
    /**
     * Generated on first creation and then carried across recreation through the "pager_id" key.
     */
    private int pagerId;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("pager_id", pagerId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final TutorialOptions options = getIntent().getParcelableExtra("TUTORIAL_EXTRA_OPTIONS");
        Serializable extra = getIntent().getSerializableExtra("TUTORIAL_EXTRA_ITEMS");
        // A missing extra or one that is not a List gives an empty list, so the pager shows no
        // pages.
        final List items = extra instanceof List ? (List) extra : new ArrayList();

        // Null options leave the orientation unlocked.
        if (options != null && !options.allowLandscape)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ViewPager pager = new ViewPager(this);
        // A saved id is reused so the restored fragments match this pager.
        pagerId = savedInstanceState != null && savedInstanceState.containsKey("pager_id")
                ? savedInstanceState.getInt("pager_id") : View.generateViewId();
        pager.setId(pagerId);
        setContentView(pager);

        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the setUserVisibleHint callbacks on the pages
        // instead of lifecycle-limited behaviour.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT)
        {
            @Override
            public Fragment getItem(int position)
            {
                Bundle args = new Bundle();
                // Each item must be Serializable, or this cast throws ClassCastException.
                args.putSerializable("item", (Serializable) items.get(position));
                args.putParcelable("options", options);
                TutorialFragment fragment = new TutorialFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount()
            {
                return items.size();
            }
        });
    }
}
