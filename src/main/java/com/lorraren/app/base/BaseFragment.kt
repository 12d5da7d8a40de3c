package com.lorraren.app.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnAttach
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.design.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** A screen with a view binding, page tracking and the helpers every screen uses. */
abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB,
) : Fragment() {

    private var binding: VB? = null
    /** Only valid between onCreateView and onDestroyView; check [hasView] after suspending. */
    val b: VB get() = binding!!
    val hasView get() = binding != null

    open val pageName: String get() = javaClass.simpleName

    // Toasts may follow a pop() that already detached this screen, so the context is kept.
    private var toastContext: Context? = null

    abstract fun onBind(savedInstanceState: Bundle?)

    /** Called when the screen is back on top of its stack, e.g. after the screen above is popped. */
    open fun onReappear() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        toastContext = context.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBind(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        trackIfShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) trackIfShown()
    }

    // Every tab's root is resumed at start, but only the selected tab's container is visible.
    internal fun trackIfShown() {
        if (!isHidden && generateSequence(view) { it.parent as? View }.all { it.visibility == View.VISIBLE }) {
            ActivityTracker.trackPageView(pageName)
        }
    }

    // The fragment's own scope: work started here may finish after the view is gone.
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch(block = block)

    fun <T> collectOnView(flow: Flow<T>, block: suspend (T) -> Unit) {
        val owner = viewLifecycleOwner
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) { flow.collect { block(it) } }
        }
    }

    fun toastSuccess(message: String) {
        toastContext?.let { Toasts.success(it, message) }
    }

    fun toastError(e: Exception) {
        toastContext?.let { Toasts.error(it, e.message ?: "Une erreur est survenue") }
    }

    /** Adds the status bar height to the view's own top padding. */
    fun View.padTopInset() {
        val top = paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            v.updatePadding(top = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
        // A screen pushed later is attached after the window dispatched its insets.
        doOnAttach { ViewCompat.requestApplyInsets(it) }
    }
}
