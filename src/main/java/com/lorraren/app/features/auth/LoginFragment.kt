/*
 * Builds the login screen in code. Tapping the button shows loading, hides any earlier error and
 * starts a coroutine in the fragment's lifecycle scope. If AuthRepository.login succeeds,
 * MainActivity takes over through onSignedIn. If it throws, the message is shown and the button
 * stops loading.
 */
package com.lorraren.app.features.auth

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.lorraren.app.MainActivity
import com.lorraren.app.R
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.lp
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.styleAsPrimary
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        val phone = EditText(c).apply { hint = "Telephone"; inputType = InputType.TYPE_CLASS_PHONE }
        val password = EditText(c).apply {
            hint = "Mot de passe"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val error = c.text("", 14f, Fonts.medium(c), c.col(R.color.danger)).apply { visibility = View.GONE }
        val button = MaterialButton(c).apply { styleAsPrimary(); text = "Se connecter" }
        button.setOnClickListener {
            button.setLoading(true)
            // The previous error is hidden before each attempt so it does not linger beside a new
            // one.
            error.visibility = View.GONE
            // lifecycleScope cancels the request if the fragment is destroyed before it returns.
            lifecycleScope.launch {
                try {
                    // The phone is trimmed but the password is sent exactly as typed, spaces
                    // included.
                    AuthRepository.login(phone.text.toString().trim(), password.text.toString())
                    (requireActivity() as MainActivity).onSignedIn()
                } catch (e: Exception) {
                    // The server's refusal ("Telephone ou mot de passe incorrect") is shown as is.
                    error.text = e.message ?: "Connexion impossible"
                    error.visibility = View.VISIBLE
                    // Loading is reset only on failure; after a successful login the activity
                    // replaces the screen.
                    button.setLoading(false)
                }
            }
        }
        return c.vstack(24).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(c.col(R.color.canvas))
            addView(c.text(AppConfig.APP_NAME, 28f, Fonts.bold(c), c.col(R.color.brand)))
            addView(c.text("Connexion", 17f, Fonts.semibold(c)), lp(top = c.dpi(8)))
            addView(phone, lp(top = c.dpi(24)))
            addView(password, lp(top = c.dpi(12)))
            addView(error, lp(top = c.dpi(12)))
            addView(button, lp(height = c.dpi(54), top = c.dpi(20)))
        }
    }
}
