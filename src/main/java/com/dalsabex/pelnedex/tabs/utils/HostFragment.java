package com.dalsabex.pelnedex.tabs.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.tabs.MySkinsFragment;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.NoneSwipableViewPager;

import java.util.ArrayList;

//탭 하나의 내부 네비게이션을 담당하는 호스트 프래그먼트이다.
//최초 프래그먼트와 그 위에 쌓이는 프래그먼트들을 내부 페이저에 스택처럼 보관한다.
public class HostFragment extends BackStackFragment implements FragmentManager.OnBackStackChangedListener {

    /**
     * This is the root page and is never removed by removeStackFragment or resetAllStacks.
     */
    private Fragment fragment;  //탭의 최초 프래그먼트 인스턴스를 저장하기 위한 프래그먼트
    private OnNotifyDataSetChanged listener;

    public void setFragment(Fragment f){
        fragment = f;
        Logger.W(Logger.getTag(), "HostFragment Created..   set   " + fragment);
    }

    public void setListener(OnNotifyDataSetChanged listener) {
        this.listener = listener;
    }

    //프래그먼트가 생성될때 수행되는 이벤트 메서드로, 생성 중 발생하는 IllegalStateException 은 무시한다.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Logger.W(Logger.getTag(), "HostFragment Created..   created.. " + fragment + " :: " + savedInstanceState + " :: " + getActivity());
            // IllegalStateException thrown while restoring the super state is logged and
            // swallowed, so creation continues.
            super.onCreate(savedInstanceState);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //프래그먼트가 컴포넌트에 의해 레이아웃 설정될때 호출되는 이벤트 메서드로  여기서는 HostFragment 의
    //레이아웃을 인플레이션 후 설정한다.  인플레이션까지만 끝나고  그 이후로 설정해야될 것은 하지않는다.  뷰 레이아웃에 대한 초기화는 안된상태이다.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.host_fragment, container, false);
        Logger.W(Logger.getTag(), "HostFragment Created..   view created.... " + fragment);

        return v;
    }

    private MainPagerAdapter adapter;
    private NoneSwipableViewPager pager;

    //onCreateView 이벤트 메서드가 끝나고 호출되는 이벤트 메서드로  저장된 상태가 없을때만 InitUI 로 화면을 초기화한다.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On restore, pager and adapter stay null and the listener is never called. Null-guarded
        // methods then treat the stack as empty, and CustomPagerAdapter does not count this tab as
        // initialized.
        if(savedInstanceState == null) {
            //중복된 수행을 하지 않도록 먼저 저장된 인스턴스 Bundle 의 상태값이 없는 경우만 수행한다.
            InitUI();
        }
        else{
            //여기서는 추가 작업을 하지 않는다.
            Logger.W(Logger.getTag(), "HostFragment Created..1111 " + fragment + ", " + getView() + " :: " + savedInstanceState + " :: " + pager);
        }
    }

    private void InitUI(){
        //onCreateView 초기화 이벤트에서 인플레이션한 레이아웃 뷰를 엑티비티에서 해당 뷰 레이아웃의 아이디 레퍼런스를 사용할수 있도록 맵핑처리한다. 또 다음 이벤트처리 및
        //엑티비티 프래그먼트 관리를 위한 프래그먼트 매니저의 커스텀 어댑터를  초기화를 진행시킨다.
        Logger.W(Logger.getTag(), "HostFragment Created.." + fragment + ", " + getView());
        pager = (NoneSwipableViewPager) getView().findViewById(R.id.main_pager);

        adapter = new MainPagerAdapter(getChildFragmentManager());
        pager.setScrollAnimation(true);
        pager.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(getView(), true);

        // The root becomes page 0 before the listener runs, so onChanged already sees a non-empty
        // stack.
        if (fragment != null) {
            replaceFragment(fragment, false);
        }

        // Inner pages are added without back stack transactions, so this only reacts to child back
        // stack changes.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        if (listener != null) {
            listener.onChanged();
        }

        Logger.W(Logger.getTag(), "HostFragment Created..done " + fragment + "\n" + pager + "\n" + adapter + "\n" + listener);
    }

    /**
     * This pushes onto the inner pager rather than replacing it. Both branches add the same way.
     * The flag only decides whether the pager is made visible and whether a missing adapter or
     * pager is swallowed.
     */
    public void replaceFragment(Fragment stack, boolean animated){
        if(animated){
            //수행시 에러가 발생하면 catch 처리한다.
            try{
                Logger.W(Logger.getTag(), "Replace.. :: " + (adapter != null ? adapter.getCount() : "null"));
                if(pager.getVisibility() != View.VISIBLE)
                    pager.setVisibility(View.VISIBLE);
                adapter.addFragment(pager, stack);
                Logger.W(Logger.getTag(), "Replace.. " + stack + " :: " + adapter.getCount() + " :: " + adapter.getItem(pager.getCurrentItem()) + " :: " + pager.getCurrentItem());
            }
            catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        else
            adapter.addFragment(pager, stack);
    }

    //엑티비티가 프래그먼트를 생성할때 사용하는 정적 팩토리 매서드로  프래그먼트 생성시 인자를 전달받기위한 번들을  직접 등록하는 대신에
    //사용한다.
    public static HostFragment newInstance() {
        return new HostFragment();
    }

    public Fragment getFragment(){
        return fragment;
    }

    //최초 페이지를 제외한 모든 페이지를 제거한다.
    public void resetAllStacks() {
        if (adapter == null || pager == null)
            return;
        Logger.W(Logger.getTag(), "remove all page.. " + adapter.getCount());
        // Counting down keeps the remaining indices valid and stops at 1, so the root at index 0
        // stays.
        for(int i = adapter.getCount() - 1; i > 0; i--){
            adapter.removeFragment(pager, i);
        }
        Logger.W(Logger.getTag(), "remove all page.. done.." + adapter.getCount());
        checkEmptyStack();
    }

    private  void checkEmptyStack(){
        if (adapter.getCount() == 1) {
            checkRefreshTab();
        }
    }

    public void checkRefreshTab(){
        // The flag is cleared before reloading, so the wardrobe reloads once per request and only
        // when just the root page remains.
        if(adapter.getCount() == 1 && Constants.NEED_TO_REFRESH_WARDROBE && fragment instanceof MySkinsFragment){
            Constants.NEED_TO_REFRESH_WARDROBE = false;
            ((MySkinsFragment)fragment).ReloadWardrobe();
        }
    }
    //현재 페이지 보여지고 있는 프래그먼트를 제거한다.
    public boolean popStackFragment(){
        // Returns false when only the root is left, because removeStackFragment refuses to remove
        // the last page.
        Fragment current = getStackFragment();

        if(current == null)
            return false;

        return removeStackFragment(current, false);
    }

    public int getStackCount(){
        if(adapter == null)
            return 0;
        return adapter.getCount();
    }

    //엑티비티에서 접근하여 프래그먼트를 선택하기 위해 만들어진 메서드이다.
    //이 메서드는 MainPagerAdapter 의 데이타 리스트에 마지막 개체를 반환받는다.
    public Fragment getStackFragment(){
        if (adapter == null || adapter.getCount() <= 0)
            return fragment;

        return adapter.getItem(adapter.getCount() - 1);
    }

    public boolean removeStackFragment(Fragment fragment, boolean ignore){
        // Keeps at least one page. The fragment must be in the adapter; otherwise indexOf gives -1
        // and removeFragment throws.
        if (adapter == null || pager == null || adapter.getCount() == 1)
            return false;

        int check = adapter.removeFragment(pager, fragment);
        Logger.W(Logger.getTag(), "remove page.. " + check + " :: " +adapter.getCount());
        adapter.notifyDataSetChanged();
        if(adapter.getCount() > 0)
            pager.setCurrentItem(adapter.getCount() - 1);

        if(!ignore && adapter.getCount() == 1) {
            checkEmptyStack();
        }

        return (check >= 0);
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public void shouldDisplayHomeUp(){
        if (adapter == null)
            return;

        // Enable Up button only if the pager has pages
        boolean canback = adapter.getCount() > 0;

        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(canback);
            Logger.W(Logger.getTag(), "Nav Up " + canback);
        }
    }

    /**
     * Only the first visible HostFragment decides. If it has nothing to pop, the same manager is
     * handed to BackStackFragment; other visible fragments are skipped.
     */
    public static boolean handleBackPressed(FragmentManager fm){
        if (fm.getFragments() != null){
            for (Fragment frag : fm.getFragments()) {
                if (checkVisible(frag)) {
                    if (frag instanceof HostFragment) {
                        if (((HostFragment) frag).popStackFragment())
                            return true;
                        else{
                            //이 호스트프래그먼트의 스택에서 제거할 것이 없을경우 상위 처리에 맡긴다.
                            return BackStackFragment.handleBackPressed(fm);
                        }
                    }
                }
            }
        }
        //처리가 없으면 false를 반환시키고 처리가 있는 경우만 true를 반환시킨다.
        return false;
    }

    //뒤로가기 처리시 반복문을 돌리면서 이 메서드를 호출해 프래그먼트가 화면에 나타나고 있는지 확인한다.
    private static boolean checkVisible(Fragment frag){
        Logger.W(Logger.getTag(), "Back check.. " +  frag + " :: " + ((frag!=null)?(frag.isVisible() + ", " +frag.isMenuVisible() + ", " + frag.getUserVisibleHint()):"..."));
        if (frag == null)
            return false;

        //세 가지 상태가 모두 만족되야된다.    따라서이것은 물리적인 화면에 보여지고 있는 Fragment 만 판별한다.   그외 나머지는 false를 반환한다.
        return  (frag.isVisible() && frag.isMenuVisible() && frag.getUserVisibleHint());
    }

    /**
     * The list works as a stack: index 0 is the root and the last element is the visible top.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private long baseId = 0;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The fragment is removed, not detached, so popped pages are not kept in the manager.
            // commitAllowingStateLoss lets this run after state has been saved. Positions at or
            // past the current count are ignored.
            if (position < getCount()) {

                Logger.W(Logger.getTag(), "OBJECT.... " + object + " :: " + position + " :: " + container);
                Fragment frag = (Fragment) object;
                FragmentManager manager = frag.getFragmentManager();
                if (manager == null)
                    return;

                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(frag);
                trans.commitAllowingStateLoss();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop removed pages, while kept pages report their new
            // index.
            int index = fragments.indexOf(object);
            Logger.W(Logger.getTag(), "Item Position.. " + object + " :: " + index);
            return (index == -1) ? POSITION_NONE : index;
        }

        public int addFragment(ViewPager pager, Fragment fragment) {
            return addFragment(pager, fragment, fragments.size());
        }

        public int addFragment(ViewPager pager, Fragment fragment, int position) {
            fragments.add(position, fragment);
            notifyDataSetChanged();
            // The pager jumps to the new top, and the offscreen limit equals the page count so
            // lower pages keep their views. For example, with 3 pages the limit is 3.
            pager.setCurrentItem(getCount() - 1, true);
            pager.setOffscreenPageLimit(getCount());

            return position;
        }

        // this removes a specific fragment
        public int removeFragment(ViewPager pager, Fragment fragment) {
            return removeFragment(pager, fragments.indexOf(fragment));
        }

        public int removeFragment(ViewPager pager, int position) {
            Fragment fra = fragments.get(position);
            Logger.W(Logger.getTag(), "Remove Fragment " + fra + " :: " + this.getCount());
            // destroyItem runs before the list shrinks so its position < getCount() guard passes.
            destroyItem(pager, position, fra);
            fragments.remove(position);
            notifyDataSetChanged();
            // Skipped when the list becomes empty.
            if (getCount() - 1 >= 0)
                pager.setOffscreenPageLimit(getCount());
            return position;
        }
    }

    /**
     * Called once from each InitUI, after the root page has been added.
     */
    public interface OnNotifyDataSetChanged{
        void onChanged();
    }

}
