package com.dalsabex.pelnedex.tabs.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.utils.Logger;

//낮은 안드로이드 버전을 위해 앱바(액션바)를 컨트롤하는 스크롤 터치 클래스이다.
//UI의 앱바와 메인 엑티비티 (컨트롤하려는 액티비티 클래스)를 참조해 기능을 동작시킨다.
public class ScrollTouchForLowVersion implements View.OnTouchListener {

    private MainActivity main;
    private float downY, upY;
    private float flingGap;
    private boolean enabled;
    private SwipeRefreshLayout refresh;

    //생성자 안에서는 Activity를 받아 MainActivity 로 캐스팅해 변수에 저장하고, 없으면 null로 설정한다.
    //또한 해상도에 따른  플링 스크롤의 민감도를 설정한다.
    public ScrollTouchForLowVersion(Activity activity){
        // For any other activity main stays null and onTouch ignores every event.
        if(activity instanceof MainActivity)
            this.main = (MainActivity)activity;

        //화면 높이의 5%를 사용하되 최소 50픽셀로 한다.
        if ((this.flingGap = activity.getResources().getDisplayMetrics().heightPixels * 0.05f) < 50)
            this.flingGap = 50;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setRefresh(SwipeRefreshLayout refresh){
        this.refresh = refresh;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // enabled starts false, so setEnabled(true) is required before any gesture is handled.
        if(main == null || enabled == false)
            return false;

        //컴포넌트 엑티비티의 터치 이벤트를 받아 [대부분이'드래그 스크롤' 형태]:{'움직여진 변화값 계산', '액션바의 펼쳐짐'}  을 처리하는 부분이다.
        switch (event.getAction()){
            // downY comes from the last ACTION_DOWN and is 0 if none was seen.
            case MotionEvent.ACTION_UP:
                float theShift;
                upY = event.getY();
                // A negative shift means the finger moved down, which expands the app bar; a
                // positive shift collapses it.
                theShift = downY - upY;
                if(Math.abs(theShift) > flingGap){
                    if (theShift < 0) {
                        Logger.W(Logger.getTag(), "AppBar Expanded..Listener Down.." + downY + " : " + upY + " : " + theShift + " : " + Math.abs(theShift));
                        if (!main.isAppBarExpanded()) {
                            main.setAppBarExpand(true);
                            //앱바가 펼쳐질때  새로고침을 가능하도록 한다.
                            if(refresh != null)
                                refresh.setEnabled(true);
                            // The up event is consumed only when the app bar state actually
                            // changes.
                            return true;
                        }
                    }
                    else {
                        Logger.W(Logger.getTag(), "AppBar Expanded..Listener Up.." + downY + " : " + upY + " : " + theShift + " : " + Math.abs(theShift));
                        if (main.isAppBarExpanded()) {
                            main.setAppBarExpand(false);
                            //앱바가 접힐때는 새로고침이 불가능하도록 한다.
                            if(refresh != null)
                                refresh.setEnabled(false);
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                Logger.W(Logger.getTag(), "AppBar Expanded..Listener Press.." + downY + " : " + upY);
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.W(Logger.getTag(), "AppBar Expanded..Listener Move.." + downY + " : " + event.getY());
                // While the app bar is expanded, moves are consumed, so the view's own scrolling
                // does not run.
                return main.isAppBarExpanded();
        }

        return false;
    }
}
