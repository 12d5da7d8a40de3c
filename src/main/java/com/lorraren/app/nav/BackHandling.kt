package com.lorraren.app.nav

/** A screen that consumes back itself; false lets the caller handle it. */
interface BackHandling {
    fun handleBack(): Boolean
}
