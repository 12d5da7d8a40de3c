package com.lorraren.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.features.delivery.DriverTracker
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.delivery.DriverStore
import com.lorraren.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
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

    /** DriverStore is a process-wide object that outlives a test (so would its failed flag's memory): reset it. */
    @Before
    fun resetDriverStore() {
        @Suppress("UNCHECKED_CAST")
        (DriverStore::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null)
            as MutableStateFlow<DriverStore.State>).value = DriverStore.State()
    }

    /** The first view under [root], shown or not, that [p] accepts. */
    fun view(root: View, p: (View) -> Boolean): View? = if (p(root)) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { view(g.getChildAt(it), p) } }

    /**
     * The app's other process-wide objects outlive a test too: a socket to the last stand-in and its retry, the GPS
     * listener, position and send loop of the last tracked delivery, the activity tracker's timer.
     */
    @Before
    fun resetProcessObjects() {
        RealtimeService.disconnect()
        DriverTracker.stop()
        fun f(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
        for (o in listOf(RealtimeService, ActivityTracker, DriverTracker, DriverStore))
            (f(o, "scope").get(null) as CoroutineScope).coroutineContext.cancelChildren()
        f(DriverTracker, "watchers").set(null, 0)
        f(DriverTracker, "updating").set(null, false)
        @Suppress("UNCHECKED_CAST")
        (f(DriverTracker, "_location").get(null) as MutableStateFlow<Any?>).value = null
    }

    /** Waits until the stand-in holds the app's realtime subscription, so that an event sent next reaches the app. */
    fun subscribed() = until(what = "realtime subscription") {
        (stub.javaClass.getDeclaredField("sockets").apply { isAccessible = true }.get(stub) as Set<*>).isNotEmpty()
    }

    /** Every shown view, in layout order. */
    fun shown(a: MainActivity): List<View> = mutableListOf<View>().also { out ->
        fun walk(v: View) {
            if (!v.isShown) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
    }
}
