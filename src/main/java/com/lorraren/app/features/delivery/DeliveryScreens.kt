/*
 * Supplies the delivery screens with the location permission set, a permission launcher and a
 * button builder. The launcher has no effect on its own: once the user answers the permission
 * dialog, it hands control to DriverTracker.startUpdates. The button builder returns a full-width,
 * 54 dp MaterialButton tinted with the brand colour.
 */
package com.lorraren.app.features.delivery

import android.Manifest
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.style
import com.lorraren.app.design.withAlpha

/**
 * Both the fine and the coarse permission are requested, so the user may grant approximate
 * location only.
 */
internal val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** Demande les permissions de localisation puis relance l'écoute GPS. */
internal fun BaseFragment<*>.locationPermission(): ActivityResultLauncher<Array<String>> =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The grant result is not read, because startUpdates checks the permission itself and
        // stays idle if it was refused.
        DriverTracker.startUpdates()
    }

fun Fragment.secondaryButton(text: String, icon: Int, onClick: () -> Unit): View = MaterialButton(
    requireContext(), null, 0
).apply {
    this.text = text
    isAllCaps = false
    // Zero insets make the whole 54 dp height the painted background.
    insetTop = 0
    insetBottom = 0
    cornerRadius = requireContext().dpi(14)
    // The background is the brand colour at 10% alpha.
    backgroundTintList = ColorStateList.valueOf(requireContext().col(R.color.brand).withAlpha(0.1f))
    style(17f, Fonts.semibold(requireContext()), requireContext().col(R.color.brand))
    setIconResource(icon)
    gravity = Gravity.CENTER
    // The icon is kept next to the label, which is centred.
    iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
    iconTint = ColorStateList.valueOf(requireContext().col(R.color.brand))
    setOnClickListener { onClick() }
    // These are LinearLayout parameters, so the button expects a LinearLayout parent.
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, requireContext().dpi(54))
    minimumHeight = requireContext().dpi(54)
}
