/*
 * Keeps the running Application in a static field that is set when onCreate runs.
 */
package com.velsafen.app

import android.app.Application

class MyApplication : Application() {
    companion object {
        lateinit var instance: MyApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
