/*
 * Binds page.xml for PageFragment: the top bar, the refresh layout, the scroll view, the content
 * column that PageFragment.add fills, and the bottom frame that bottomButton replaces.
 */
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import com.lorraren.app.design.TopBarView;

/** Binding for page.xml, in the shape the view-binding generator gives. */
public final class PageBinding implements ViewBinding {
    /**
     * This is a LinearLayout, unlike the FrameLayout roots of the other bindings, so page.xml must
     * have a LinearLayout root.
     */
    private final LinearLayout rootView;
    public final TopBarView topBar;
    public final SwipeRefreshLayout refresh;
    public final NestedScrollView scroll;
    public final LinearLayout content;
    public final FrameLayout bottom;

    private PageBinding(LinearLayout rootView) {
        this.rootView = rootView;
        topBar = rootView.findViewById(R.id.topBar);
        refresh = rootView.findViewById(R.id.refresh);
        scroll = rootView.findViewById(R.id.scroll);
        content = rootView.findViewById(R.id.content);
        // PageFragment makes this frame visible when bottomButton adds an action.
        bottom = rootView.findViewById(R.id.bottom);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static PageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The page is inflated detached, so the caller decides when it joins a parent.
        View root = inflater.inflate(R.layout.page, parent, false);
        if (attachToParent) parent.addView(root);
        return new PageBinding((LinearLayout) root);
    }
}
