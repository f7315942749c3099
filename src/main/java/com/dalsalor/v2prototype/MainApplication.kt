/*
 * Application that calls ZvonFirebase.ensure as the app process starts.
 */
package com.dalsalor.v2prototype

import android.app.Application

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    ZvonFirebase.ensure(this)
  }
}
