package com.lorraren.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.auth.LoginFragment
import com.lorraren.app.features.main.MainFragment

/** The app's single activity: the sign-in screen when signed out, else the tab shell. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserSession.init(this)
        PushService.createChannel(this)
        // Must run before the activity is started, or no prompt appears.
        PushService.requestPermission(this)
        ActivityTracker.start()
        PushService.pendingTap = PushService.dataFrom(intent)
        if (savedInstanceState == null) {
            if (AuthRepository.isLoggedIn()) onSignedIn() else show(LoginFragment())
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (MainFragment.current?.get()?.handleBack() == true) return
                // Nothing left to pop: hand back to the default behaviour, which closes the activity.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    /** A tapped notification reaching the running activity (SINGLE_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        PushService.pendingTap = PushService.dataFrom(intent)
        MainFragment.current?.get()?.consumePendingTap()
    }

    override fun onStop() {
        super.onStop()
        // The app going to the background uploads what the tracker holds.
        ActivityTracker.flush()
    }

    fun onSignedIn() {
        PushService.registerToken()
        show(MainFragment())
    }

    fun onSignedOut() = show(LoginFragment())

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
    }
}
