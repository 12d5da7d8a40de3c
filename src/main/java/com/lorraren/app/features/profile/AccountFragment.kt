/*
 * Builds the Compte tab once from the current UserSession. The header gets a card with the
 * driver's name and phone, and the list gets a red sign-out button followed by the app version.
 * The screen reuses the shared list layout with its search, filters and pull to refresh switched
 * off. Signing out calls AuthRepository.logout first and only then hands control to MainActivity.
 */
package com.lorraren.app.features.profile

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.google.android.material.button.MaterialButton
import com.lorraren.app.MainActivity
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.databinding.FragmentListBinding
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.styleAsPrimary
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.auth.AuthRepository

/** The Compte tab: who is signed in, the app version, and signing out. */
class AccountFragment : BaseFragment<FragmentListBinding>(FragmentListBinding::inflate) {

    override val pageName get() = "account"

    override fun onBind(savedInstanceState: Bundle?) {
        val c = requireContext()
        // The session is read once when the view is bound, so a later session change does not
        // update this screen.
        val s = UserSession.current
        b.topBar.asRoot()
        b.topBar.setTitle("Compte")
        b.largeTitle.text = "Compte"
        b.topBar.followLargeTitle(b.scroll, b.largeTitle)
        b.content.padTopInset()
        b.search.visibility = View.GONE
        b.filters.visibility = View.GONE
        // Nothing here to reload.
        b.refresh.isEnabled = false

        b.header.addView(c.vstack(18, c.panel()).apply {
            // When both names are empty the trimmed string is empty and "Livreur" is shown. With
            // only a first name, trim drops the trailing space, so "Paul " becomes "Paul".
            addView(c.text("${s.firstName} ${s.lastName}".trim().ifEmpty { "Livreur" }, 20f, Fonts.bold(c)))
            addView(c.text(s.phone, 14f, Fonts.regular(c), c.col(R.color.secondary_label)), lp(top = c.dpi(4)))
        }, lp(top = c.dpi(16)))

        b.list.addView(MaterialButton(c).apply {
            styleAsPrimary()
            // The primary style is applied first so that the danger tint set afterwards overrides
            // its colour.
            backgroundTintList = ColorStateList.valueOf(c.col(R.color.danger))
            text = "Se deconnecter"
            setOnClickListener {
                // The activity cast that follows requires this screen to be hosted by
                // MainActivity.
                AuthRepository.logout()
                (requireActivity() as MainActivity).onSignedOut()
            }
        }, lp(MATCH_PARENT, c.dpi(54)))
        b.list.addView(c.text("Version ${AppConfig.appVersion}", 12f, Fonts.regular(c), c.col(R.color.tertiary_label)).apply {
            gravity = Gravity.CENTER
        }, lp(top = c.dpi(16)))
    }
}
