/*
 * Stores the running Application in a static field when it is created, and passes a connectivity
 * listener into ConnectivityReceiver's single shared listener field.
 */
package com.valmeto.com

import android.app.Application
import com.valmeto.com.net.ConnectivityReceiver

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        mInstance = this
    }

    fun setConnectionListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    companion object {
        private lateinit var mInstance: MyApplication

        /**
         * Throws if called before onCreate has run, because mInstance is lateinit and unset until
         * then.
         */
        @JvmStatic
        fun getInstance(): MyApplication = mInstance
    }
}
