/*
 * Keeps a checked flag, exposes it to drawables as the checked state and passes it on to Checkable
 * children. CalendarCardForAllItems uses it for the grid cells and checks only the clicked one.
 */
package com.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can be checked. Its checkable children are notified when the checked state changes.
 */
public class CheckableLayout extends RelativeLayout implements Checkable { 
    private boolean checked                     = false;
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked};
    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public boolean isChecked() {
        return checked;
    }
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for the checked state. After
        // refreshDrawableState, a background selector can then show its checked image.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    /**
     * Only direct children that implement Checkable are updated, not deeper descendants.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
        // Change children
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = getChildAt(i);
            if (view instanceof Checkable)
                ((Checkable)view).setChecked(checked);
        }
    }
    public void toggle() {
        checked = !checked;
    }
    private void init() {
   
    }
}
