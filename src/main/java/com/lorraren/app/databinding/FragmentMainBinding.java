/*
 * Binds fragment_main: the tab bar plus one FrameLayout per tab (home, deliveries, missions,
 * account), each found by id when the binding is built from an inflated tree.
 */
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import com.lorraren.app.design.TabBarView;

/** Binding for fragment_main.xml, in the shape the view-binding generator gives. */
public final class FragmentMainBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TabBarView tabBar;
    public final FrameLayout tabHome;
    public final FrameLayout tabDeliveries;
    public final FrameLayout tabMissions;
    public final FrameLayout tabAccount;

    /**
     * The lookups run once, so these fields keep pointing at the same views even if the tree is
     * changed later.
     */
    private FragmentMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        tabBar = rootView.findViewById(R.id.tabBar);
        tabHome = rootView.findViewById(R.id.tab_home);
        tabDeliveries = rootView.findViewById(R.id.tab_deliveries);
        tabMissions = rootView.findViewById(R.id.tab_missions);
        tabAccount = rootView.findViewById(R.id.tab_account);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_main, parent, false);
        // BaseFragment passes false, so for its screens the fragment manager attaches the returned
        // root.
        if (attachToParent) parent.addView(root);
        // Fails with ClassCastException if fragment_main's root is not a FrameLayout.
        return new FragmentMainBinding((FrameLayout) root);
    }
}
