package click.valinor.stickynotes.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Calls [onAvailable] whenever a default network becomes available. */
class NetworkMonitor(private val context: Context, private val onAvailable: () -> Unit) {
    fun start() {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = this@NetworkMonitor.onAvailable()
            })
    }
}
