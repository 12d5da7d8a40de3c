package com.lorraren.app

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.session.UserSession
import org.junit.Assert.assertFalse
import org.junit.Test

class AccountTest : AppTest() {
    /** The Compte tab shows who is signed in and the version; signing out returns to the sign-in screen. */
    @Test
    fun accountShowsTheDriverAndSignsOut() {
        signIn()
        val a = start()
        tap(a, "Compte")
        for (t in listOf("Paul Mbarga", "690000001", "Version ${AppConfig.appVersion}")) waitText(a, t)
        tap(a, "Se deconnecter")
        waitText(a, "Se connecter")
        assertFalse(UserSession.current.isLoggedIn)
    }
}
