/*
 * Main shell tabs, whose ordinals index tab bar items and containers.
 */
package com.lorraren.app.features.main

enum class Tab { HOME, DELIVERIES, MISSIONS, ACCOUNT }
