/*
 * Signs in through the start screen, first with a wrong password to see the error, then with the
 * right one. It then checks that the session is logged in and that all four tab labels appear.
 */
package com.lorraren.app

import android.widget.EditText
import com.lorraren.app.core.session.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /** Sign in through the sign-in screen; the shell follows. */
    @Test
    fun signInOpensTheShell() {
        val a = start()
        waitText(a, "Se connecter")
        val fields = mutableListOf<EditText>()
        // Collects visible fields in depth-first view order; the test takes the first as the phone
        // and the second as the password.
        fun walk(v: android.view.View) {
            if (v is EditText && v.isShown) fields += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        fields[0].setText("690000001"); fields[1].setText("mauvais")
        tap(a, "Se connecter")
        waitText(a, "Telephone ou mot de passe incorrect")
        fields[1].setText("livreur123")
        tap(a, "Se connecter")
        waitText(a, "Bonjour Paul")
        assertTrue(UserSession.current.isLoggedIn)
        assertEquals(listOf("Accueil", "Livraisons", "Missions", "Compte"), listOf("Accueil", "Livraisons", "Missions", "Compte").filter { it in texts(a) })
    }
}
