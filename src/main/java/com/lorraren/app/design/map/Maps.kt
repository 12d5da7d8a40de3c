package com.lorraren.app.design.map

import android.net.ConnectivityManager
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.MapView
import java.io.File

object Maps {
    fun setup(map: MapView) {
        val c = map.context
        Configuration.getInstance().apply {
            // OpenStreetMap's tile servers refuse requests without an identifying user agent.
            userAgentValue = c.packageName
            osmdroidBasePath = File(c.cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        // The view made its tile provider before the cache folder was set: a new one uses it.
        map.setTileProvider(MapTileProviderBasic(c, TileSourceFactory.MAPNIK))
        map.setMultiTouchControls(true)
        // Without a network every tile request would fail and retry; cached tiles still show.
        // Unknown (no ACCESS_NETWORK_STATE) counts as online.
        val offline = runCatching { c.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null }.getOrDefault(false)
        if (offline) map.setUseDataConnection(false)
    }
}
