/*
 * Creates the single AppContainer when the application starts, before any activity reads it.
 */
package com.obletec.app

import android.app.Application

class ObleTecApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
