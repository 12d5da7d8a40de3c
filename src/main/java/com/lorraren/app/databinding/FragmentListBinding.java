/*
 * Gives a list screen typed access to the views of fragment_list. inflate builds the view tree
 * detached from the parent and attaches it only when asked. The private constructor then looks up
 * each child by id once, and a screen holds these fixed fields instead of calling findViewById
 * itself.
 */
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import com.lorraren.app.design.EmptyStateView;
import com.lorraren.app.design.TopBarView;

/** Binding for fragment_list.xml, in the shape the view-binding generator gives. */
public final class FragmentListBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TopBarView topBar;
    public final SwipeRefreshLayout refresh;
    public final NestedScrollView scroll;
    public final LinearLayout content;
    public final TextView largeTitle;
    public final LinearLayout search;
    public final EditText query;
    public final LinearLayout filters;
    public final LinearLayout header;
    public final LinearLayout list;
    public final EmptyStateView empty;

    /**
     * An id missing from the layout leaves its field null rather than failing here.
     */
    private FragmentListBinding(FrameLayout rootView) {
        this.rootView = rootView;
        topBar = rootView.findViewById(R.id.topBar);
        refresh = rootView.findViewById(R.id.refresh);
        scroll = rootView.findViewById(R.id.scroll);
        content = rootView.findViewById(R.id.content);
        largeTitle = rootView.findViewById(R.id.largeTitle);
        search = rootView.findViewById(R.id.search);
        query = rootView.findViewById(R.id.query);
        filters = rootView.findViewById(R.id.filters);
        header = rootView.findViewById(R.id.header);
        list = rootView.findViewById(R.id.list);
        empty = rootView.findViewById(R.id.empty);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false lets the parent supply layout params without adding the view yet.
        View root = inflater.inflate(R.layout.fragment_list, parent, false);
        // With attachToParent true, the parent must not be null.
        if (attachToParent) parent.addView(root);
        // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
        return new FragmentListBinding((FrameLayout) root);
    }
}
