/*
 * A vertical ScrollView whose scrolling can be switched off at run time. While the flag is false,
 * both touch handlers return false without reaching the superclass, so the view neither scrolls
 * nor takes touches from its children.
 */
package com.midania.designcreator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DesignScrollView extends ScrollView {
    private boolean enableScrolling = true;

    public DesignScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollingEnabled() {
        return enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isScrollingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollingEnabled() && super.onTouchEvent(ev);
    }

    public void setEnableScrolling(boolean val) {
        enableScrolling = val;
    }
}
