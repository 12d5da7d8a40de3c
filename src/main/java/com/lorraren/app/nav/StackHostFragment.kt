package com.lorraren.app.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.lorraren.app.base.BaseFragment

/**
 * One tab's stack of screens. Covered screens are hidden, not destroyed, so they keep their state
 * and come back as they were.
 */
class StackHostFragment : Fragment() {

    var onDepthChanged: (() -> Unit)? = null

    /** 0 when the root is on top. */
    val depth get() = (stack.size - 1).coerceAtLeast(0)

    // Kept in the arguments so restored children find the same container after recreation.
    private val containerId get() = requireArguments().getInt("container")

    // The fragment manager keeps fragments in the order they were added, also across recreation.
    private val stack get() = childFragmentManager.fragments.filter { it.id == containerId }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val root = childFragmentManager.fragmentFactory
                .instantiate(requireContext().classLoader, requireArguments().getString("root")!!)
            childFragmentManager.beginTransaction().add(containerId, root).commitNow()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A tab switch only shows the tab's container, which no fragment callback reports: the screen on top of
        // this stack appears when the stack goes from hidden to shown.
        var shown: Boolean? = null
        view.viewTreeObserver.addOnGlobalLayoutListener {
            if (shown == false && view.isShown && isResumed) (stack.lastOrNull() as? BaseFragment<*>)?.trackIfShown()
            shown = view.isShown
        }
    }

    // AllowingStateLoss: navigation may follow a request that ends after the activity was stopped,
    // and losing that step beats crashing.
    fun push(fragment: Fragment) {
        val top = stack.lastOrNull()
        childFragmentManager.beginTransaction()
            .apply { if (top != null) hide(top) }
            .add(containerId, fragment)
            .commitNowAllowingStateLoss()
        onDepthChanged?.invoke()
    }

    fun pop() = keep(stack.size - 1)

    fun popToRoot() {
        keep(1)
    }

    /** Removes every screen above the first [count] and shows the one then on top. */
    private fun keep(count: Int): Boolean {
        val s = stack
        if (count < 1 || s.size <= count) return false
        val top = s[count - 1]
        childFragmentManager.beginTransaction()
            .apply { s.drop(count).forEach { remove(it) } }
            .show(top)
            .commitNowAllowingStateLoss()
        (top as? BaseFragment<*>)?.onReappear()
        onDepthChanged?.invoke()
        return true
    }

    companion object {
        fun create(root: Class<out Fragment>) = StackHostFragment().apply {
            arguments = bundleOf("root" to root.name, "container" to View.generateViewId())
        }
    }
}

private val Fragment.stackHost: StackHostFragment?
    get() = generateSequence(parentFragment) { it.parentFragment }.firstNotNullOfOrNull { it as? StackHostFragment }

/** Pushes onto the stack this screen lives in; does nothing outside a stack. */
fun Fragment.push(fragment: Fragment) {
    stackHost?.push(fragment)
}

fun Fragment.pop() {
    stackHost?.pop()
}
