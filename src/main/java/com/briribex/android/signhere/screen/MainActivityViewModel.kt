/*
 * Keeps a connectivity flag as LiveData and drives a SocketManager from it. A coroutine in
 * viewModelScope checks the network, publishes the result and asks the socket to connect. The
 * resume and destroy calls are forwarded to the socket manager.
 */
package com.briribex.android.signhere.screen

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briribex.android.signhere.network.common.NetworkChecker
import com.briribex.android.signhere.screen.service.SocketManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivityViewModel(applicationContext: Context) : ViewModel() {

    private val appContext = applicationContext

    private val connectivityLd = MutableLiveData<Boolean>()

    val connected: LiveData<Boolean> = connectivityLd

    val socketManager = SocketManager()

    init {
        // Observers see false until the first check posts a result.
        connectivityLd.value = false

        // Polls connectivity every 6 seconds and reconnects the socket while online
        viewModelScope.launch {
            while (isActive) {
                val isConnected = NetworkChecker.isNetworkAvailable(appContext)
                connectivityLd.postValue(isConnected)

                if (isConnected) {
                    // This runs on every tick while online, not only when connectivity changes.
                    socketManager.tryToConnect()
                }

                delay(6000)
            }
        }
    }

    fun onDestroy() {
        viewModelScope.launch {
            socketManager.onDestroy()
        }
    }

    fun onResume() {
        viewModelScope.launch {
            socketManager.onResume()
        }
    }

    override fun onCleared() {
        // This is called directly because viewModelScope is already cancelled when onCleared runs,
        // so a launched coroutine would not start.
        socketManager.onDestroy()
        super.onCleared()
    }
}
