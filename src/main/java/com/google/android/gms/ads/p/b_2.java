package com.google.android.gms.ads.p;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.e;
import com.google.android.gms.internal.ads.d0;
import com.google.android.gms.internal.ads.wo;
import com.google.android.gms.internal.ads.zf;

@zf
public final class b_2 extends ViewGroup {
    private d0 b;

    public final com.google.android.gms.ads.b_2 getAdListener() {
        // Every accessor and setter delegates to b, which no constructor shown here assigns.
        return this.b.b();
    }

    public final e getAdSize() {
        return this.b.c();
    }

    public final String getAdUnitId() {
        return this.b.e();
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View childAt = getChildAt(0);
        // Visibility 8 is View.GONE; a gone child is left without a layout pass.
        if (childAt != null && childAt.getVisibility() != 8) {
            int measuredWidth = childAt.getMeasuredWidth();
            int measuredHeight = childAt.getMeasuredHeight();
            // Integer division centres the child, e.g. parent 320, child 300 gives offset 10; a
            // child larger than the parent gets a negative offset.
            int childLeft = ((right - left) - measuredWidth) / 2;
            int childTop = ((bottom - top) - measuredHeight) / 2;
            childAt.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        View childAt = getChildAt(0);
        // With no visible child, the reported ad size determines the space to reserve so the view
        // does not collapse to zero.
        if (childAt == null || childAt.getVisibility() == 8) {
            e adSize = null;
            int adHeight = 0;
            try {
                adSize = getAdSize();
            } catch (NullPointerException ex) {
                wo.c("Unable to retrieve ad size.", ex);
            }
            if (adSize != null) {
                Context context = getContext();
                int adWidth = adSize.d(context);
                adHeight = adSize.b(context);
                width = adWidth;
            } else {
                width = 0;
            }
            height = adHeight;
        } else {
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            width = childAt.getMeasuredWidth();
            height = childAt.getMeasuredHeight();
        }
        // The minimum-size floor is applied first, then resolveSize clamps it to the parent's
        // measure-spec constraints.
        setMeasuredDimension(View.resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), View.resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public final void setAdListener(com.google.android.gms.ads.b_2 listener) {
        this.b.m(listener);
    }

    public final void setAdSize(e adSize) {
        this.b.n(adSize);
    }

    public final void setAdUnitId(String adUnitId) {
        this.b.o(adUnitId);
    }

    protected b_2() {
        super(null);
    }
}
