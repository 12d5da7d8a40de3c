package com.lorraren.app.features.main

import androidx.fragment.app.Fragment

/** Lets any screen reach the tab shell. Does nothing while no shell is shown. */
object Tabs {
    fun open(fragment: Fragment, tab: Tab? = null) {
        MainFragment.current?.get()?.open(fragment, tab)
    }

    fun select(tab: Tab) {
        MainFragment.current?.get()?.select(tab)
    }
}
