/*
 * Binds fragment_map: an osmdroid MapView plus the top, back, recenter and card views, all looked
 * up by id from the FrameLayout root.
 */
package com.lorraren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import com.lorraren.app.R;
import org.osmdroid.views.MapView;

/** Binding for fragment_map.xml, in the shape the view-binding generator gives. */
public final class FragmentMapBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final MapView map;
    public final LinearLayout top;
    public final ImageView back;
    public final ImageView recenter;
    public final LinearLayout card;

    private FragmentMapBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // The MapView is only referenced here; building the binding does not configure or start
        // the map.
        map = rootView.findViewById(R.id.map);
        top = rootView.findViewById(R.id.top);
        back = rootView.findViewById(R.id.back);
        recenter = rootView.findViewById(R.id.recenter);
        card = rootView.findViewById(R.id.card);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With attachToParent true the view joins the parent here, so the parent must not be null.
     */
    public static FragmentMapBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_map, parent, false);
        if (attachToParent) parent.addView(root);
        // The root must be a FrameLayout to pass this cast.
        return new FragmentMapBinding((FrameLayout) root);
    }
}
