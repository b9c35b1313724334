/*
 * Keeps a view padded at its bottom by the height of the on-screen navigation bar. assistActivity
 * registers a global-layout listener on the view. On each layout pass the listener compares the
 * display height with the one last seen, and when it has changed, pads the view's bottom by the
 * gap between the real screen height and the usable display height.
 */
package com.torvavel.canread.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class AndroidBottomSoftBar {
    private View mViewObserved;//被监听的视图
    private int usableHeightPrevious;//视图变化前的可用高度
    private ViewGroup.LayoutParams frameLayoutParams;//视图的布局参数
    /**
     * 构造函数
     */
    private AndroidBottomSoftBar(View viewObserved,final Activity activity){
        mViewObserved = viewObserved;
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener=
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        resetLayoutByUsableHeight(activity);
                    }
                };
        mViewObserved.getViewTreeObserver().
                addOnGlobalLayoutListener(globalLayoutListener);
        frameLayoutParams = mViewObserved.getLayoutParams();
    }

    /*
    构造的钩子，供外部调用
     */
    public static void assistActivity(View view,Activity activity) {
        // The caller does not keep the object; the registered listener refers to it and keeps it
        // alive.
        new AndroidBottomSoftBar(view, activity);
    }

    private void resetLayoutByUsableHeight(Activity activity) {
        WindowManager wm=(WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int fullWidth =wm.getDefaultDisplay().getWidth(); //手机宽度
        int fullHeight=wm.getDefaultDisplay().getHeight(); //手机高度
        if (fullHeight!=usableHeightPrevious) {
            // setPadding also sets the left, top and right padding to 0.
            mViewObserved.setPadding(0,0,0,getVirtualKeyHeight(activity)); //设置内边距，高度为虚拟按键的高度
            mViewObserved.requestLayout(); //请求重新布局
            // Stored after requestLayout, whose pass fires the listener again, now with an equal
            // height, so the padding is not reset in a loop; the field starts at 0, so the first
            // pass always applies.
            usableHeightPrevious = fullHeight;
        }
    }


    //获取NavigationBar的高度（真实屏幕高度减去可用高度）
    public static int getVirtualKeyHeight(Activity activity){
        int realHeight = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            // Any failure in the reflective call to getRealMetrics lands in the catch below and
            // yields 0.
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
            method.invoke(display, dm);
            realHeight = dm.heightPixels;
        }catch (Exception e) {
            e.printStackTrace();
            // Without the real height no bar can be measured.
            return 0;
        }
        // For example, a real height of 2340 px and a usable height of 2210 px give 130 px.
        int heightAll = realHeight - activity.getWindowManager().getDefaultDisplay().getHeight();
        return heightAll;
    }

}
