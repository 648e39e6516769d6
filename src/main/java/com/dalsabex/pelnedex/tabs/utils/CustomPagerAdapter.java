package com.dalsabex.pelnedex.tabs.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalsabex.pelnedex.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps each given fragment in a HostFragment so every tab keeps its own inner navigation. It
 * reports through AdapterListener.onInitialized once every host has run its first InitUI.
 */
public class CustomPagerAdapter extends FragmentPagerAdapter {

    public interface AdapterListener {
        void onInitialized();
    }

    private AdapterListener adapterListener;
    private List<Fragment> tabs = new ArrayList<>();
    /**
     * Keys are the class names of the initial fragments, so the size check in onChanged expects
     * one distinct class per tab.
     */
    private HashMap tabStates = new HashMap();

    //생성자
    //프래그먼트 매니저와 프래그먼트 리스트를 받는다.
    public CustomPagerAdapter(FragmentManager fm, List<Fragment> tabs, AdapterListener listener){
        super(fm);

        adapterListener = listener;

        for(Fragment f : tabs){

            final String tabKey = String.valueOf(f.getClass());

            // Every tab starts as not initialized; its host's InitUI flips the entry to true
            // through the listener below.
            tabStates.put(tabKey, false);

            // One listener per host, called from HostFragment.InitUI, which is skipped when the
            // host is restored from saved state.
            HostFragment.OnNotifyDataSetChanged notify = new HostFragment.OnNotifyDataSetChanged() {
                @Override
                public void onChanged() {
                    Logger.W(Logger.getTag(), "Get Item... changed.." + tabStates.size() + " :: " + tabKey + " , " + tabs.size());
                    notifyDataSetChanged();

                    tabStates.put(tabKey, true);
                    // Inside this listener, tabs is the constructor parameter, not the field. Its
                    // size equals the field's because one host is added per entry.
                    if(tabStates.size() == tabs.size()) {
                        boolean isInit = true;
                        for(Fragment f : tabs){
                            String key = String.valueOf(f.getClass());
                            if(tabStates.containsKey(key) && (boolean)tabStates.get(key) == false){
                                isInit = false;
                                break;
                            }
                        }

                        Logger.W(Logger.getTag(), "Get Item... changed.. isInit?? "+isInit);
                        // This fires on every later onChanged too, not only the first time all
                        // entries turn true.
                        if(isInit){
                            Logger.W(Logger.getTag(), "Get Item... changed.. call init...  ");
                            adapterListener.onInitialized();
                        }
                    }
                }
            };

            //하단의 탭 순서에 따라  탭안의 내부 네비게이션을 유지하기 위한 빈 호스트 프래그먼트를 다시 생성한다.  (하나의 프래그먼트)
            HostFragment newHost = HostFragment.newInstance();
            //생성된 호스트 프래그먼트에 이동할 프래그먼트 정보와 리스너를 같이 보내 저장한다.
            newHost.setFragment(f);
            newHost.setListener(notify);
            
            //만들어진 호스트 프래그먼트를 최종 네비게이션되는 커스텀 페이지 메니저 어댑터 리스트에 저장한다.
            this.tabs.add(newHost);
        }
    }

    /**
     * 해당 페이지의 처음 페이지 프래그먼트 인스턴스를 반환한다.
     * @param position 페이지 위치
     * @return   해당 페이지에 방금막 들어왔거나 아무런 변경이 일어나지 않은 상태의 첫페이지(최초) Fragment 인스턴스를 반환한다.
     */
    public Fragment getTabFragment(int position){
        // Returns the tab's root fragment, not the current top of its inner pager. The position
        // must be within 0..getCount()-1, since tabs.get is not bounds checked here.
        if(tabs.get(position) != null && tabs.get(position) instanceof HostFragment)
            return ((HostFragment)tabs.get(position)).getFragment();
        return null;
    }

    /**
     * 특정 페이지의 현재 위치해 있는 Fragment 인스턴스를 찾는다.  액션바 제목 및 이벤트 동작 여부를 액티비티에서 설정할수 있도록
     * 서브클래스나 이벤트를 오버라이드 하고 있는 인스턴스(Fragment)를 찾는 것이다.
     * @param position 페이지 위치
     * @return 해당 페이지에서 현재 보이고 있는 Fragment를 반환한다.   백스택이 비어 있으면 스택의 마지막 프래그먼트를 반환하고, 찾지 못하면 null을 반환한다.
     */
    public Fragment getVisibleFragment(int position){
        // getChildFragmentManager throws IllegalStateException when the host is not attached, so a
        // detached tab yields null.
        try {
            if(tabs.get(position) != null &&  tabs.get(position) instanceof HostFragment) {
                Logger.W(Logger.getTag(), "Pager stack fragments :: " + ((HostFragment) tabs.get(position)).getChildFragmentManager().getBackStackEntryCount());

                //해당 페이지의 백스택이 비어 있으면 다른 방식을 사용하도록 한다.
                if(((HostFragment) tabs.get(position)).getChildFragmentManager().getBackStackEntryCount() <= 0)
                    return ((HostFragment) tabs.get(position)).getStackFragment();
                else {
                    //목록중에서 보이는 것을 찾는다.
                    List<Fragment> fragments = ((HostFragment) tabs.get(position)).getChildFragmentManager().getFragments();
                    for (Fragment f : fragments) {
                        // The first visible child wins; null is returned when none is visible.
                        if (f.isVisible()) {
                            return f;
                        }
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads "section_number" from the arguments of the tab's current top fragment. It returns -1
     * for a negative position, a missing key or a null top fragment.
     */
    public int getPageSectionNumber(int position){
        try {
            if(getItem(position) instanceof HostFragment) {
                Fragment f = ((HostFragment) getItem(position)).getStackFragment();
                Bundle b = f.getArguments();
                Logger.W(Logger.getTag(), "bundle.. " + b + " :: " );
                if (b != null && b.containsKey("section_number"))
                    return b.getInt("section_number");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (ClassCastException e){
            e.printStackTrace();
        }

        return -1;
    }

    //특정위치(포지션)의 프래그먼트 인스턴스를 반환한다.

    /**
     * 해당 페이지에 현재 이동할 Fragment를 반환한다.   엑티비티에서는 보이고 있는 프래그먼트 인스턴스가 아니다.
     * @param position 페이지 위치
     * @return 해당 페이지에 이동할 프래그먼트를 반환한다.   해당 페이지에는 현재 BackStackFragment 인스턴스가 지정해당 있다.
     */
    @Override
    public Fragment getItem(int position) {
        // A negative position gives null, but a position past the end still throws from tabs.get.
        return tabs != null && tabs.size() != 0 && position >= 0 ? tabs.get(position) : null;
    }

    //등록되어 있는 프래그먼트 개수를 반환한다.
    @Override
    public int getCount() {
        return tabs.size();
    }

    //탭 페이지의 타이틀을 반환한다.
    @Override
    public CharSequence getPageTitle(int position) {
        // The title follows the inner navigation, because it comes from the top fragment's
        // "section_title", not the root's.
        try {
            if(getItem(position) instanceof HostFragment) {
                Fragment f = ((HostFragment) getItem(position)).getStackFragment();
                Bundle b = f.getArguments();
                Logger.W(Logger.getTag(), "bundle.. " + b + " :: " );
                if (b != null && b.containsKey("section_title"))
                    return b.getString("section_title");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (ClassCastException e){
            e.printStackTrace();
        }
        return null;
    }
}
