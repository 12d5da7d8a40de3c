package com.lorraren.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app against a fresh backend stand-in started in-process, as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var stub: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() {
        stub = StubServer(File("stubs/data.json")).also { it.start() }
        System.setProperty("lorraren.api", stub.baseUrl + "/api")
        System.setProperty("lorraren.ws", stub.baseUrl.replace("http", "ws") + "/ws")
        System.setProperty("lorraren.routing", stub.baseUrl)
        UserSession.init(app)
        UserSession.clear()
    }

    @After
    fun stopStub() = stub.shutdown()

    fun signIn() = runBlocking { AuthRepository.login("690000001", "livreur123") }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Lets the main looper and the network run until [done] holds, or fails after [ms]. The looper's clock moves with
     * real time, so handler delays (the offer countdown, polls) pass as they would on a phone.
     */
    fun until(ms: Long = 8_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun texts(a: MainActivity): List<String> = mutableListOf<String>().also { out ->
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
    }

    fun waitText(a: MainActivity, text: String) = until(what = "'$text' on screen") { texts(a).any { text in it } }

    /** Taps the innermost shown view whose text contains [text], or its nearest clickable parent. */
    fun tap(a: MainActivity, text: String) {
        waitText(a, text)
        fun find(v: View): View? {
            if (!v.isShown) return null
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i))?.let { return it }
            return v.takeIf { it is TextView && text in it.text }
        }
        var v: View? = find(a.window.decorView)
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Acts as one of the system's other people through the stand-in's own endpoints. */
    fun admin(path: String, json: String = "{}") {
        OkHttpClient().newCall(Request.Builder().url(stub.baseUrl + "/admin/" + path)
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }
}
