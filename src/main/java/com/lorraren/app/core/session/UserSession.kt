/*
 * Keeps the signed-in driver's token and details in memory and in the "session" preferences file.
 * save writes to that file only after init has run, and a null token means signed out.
 */
package com.lorraren.app.core.session

import android.content.Context
import android.content.SharedPreferences

data class Session(
    val token: String? = null,
    val id: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = "",
) {
    val isLoggedIn get() = token != null
}

/** The signed-in driver, kept across launches; logged out until [init] has read it back. */
object UserSession {
    private var prefs: SharedPreferences? = null
    /**
     * Volatile so other threads, such as the request interceptor's, see the latest session.
     */
    @Volatile var current = Session()
        private set

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
        prefs = p
        fun s(k: String) = p.getString(k, null).orEmpty()
        current = Session(p.getString("token", null), s("id"), s("firstName"), s("lastName"), s("phone"))
    }

    fun save(s: Session) {
        current = s
        prefs?.edit()?.putString("token", s.token)?.putString("id", s.id)?.putString("firstName", s.firstName)
            ?.putString("lastName", s.lastName)?.putString("phone", s.phone)?.apply()
    }

    /**
     * Saving a null token removes the key, so the next init reads the driver as signed out.
     */
    fun clear() = save(Session())
}
