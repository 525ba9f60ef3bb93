package com.zalrebex.wisp.extended.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** A horizontal strip of items, filled from an adapter, that scrolls a chosen item to its centre. */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the adapter's views in a row: into the strip's own row layout, or a new one. */
    public void setAdapter(Context context, CustomListAdapter adapter) {
        ViewGroup row = getRow();
        if (row == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            row = layout;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
    }

    /** Scrolls so the item at this index sits in the middle; an index before the first means the first. */
    public void setCenter(int index) {
        ViewGroup row = getRow();
        if (row == null || row.getChildCount() == 0) {
            return;
        }
        View item = row.getChildAt(Math.max(0, Math.min(index, row.getChildCount() - 1)));
        smoothScrollTo(item.getLeft() + item.getWidth() / 2 - getWidth() / 2, 0);
    }

    private ViewGroup getRow() {
        return getChildCount() > 0 && getChildAt(0) instanceof ViewGroup ? (ViewGroup) getChildAt(0) : null;
    }
}
