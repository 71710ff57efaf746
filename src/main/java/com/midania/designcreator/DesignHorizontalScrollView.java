/*
 * A HorizontalScrollView whose scrolling can be switched off at run time. While the flag is false,
 * both touch handlers return false without calling the superclass, so the view neither scrolls nor
 * intercepts touches meant for its children.
 */
package com.midania.designcreator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class DesignHorizontalScrollView extends HorizontalScrollView {
    private boolean enableScrolling = true;

    public DesignHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollingEnabled() {
        return enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuiting keeps the superclass from seeing any event while scrolling is disabled.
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
