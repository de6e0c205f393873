/*
 * Builds the Android SQLite driver for the messenger cache database, using a Context that only the
 * secondary constructor sets.
 */
package com.selvevik.shared.cache

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DriverFactory {
  private var context: Context? = null

  constructor()

  constructor(context: Context) : this() {
    this.context = context
  }

  /**
   * Requires the Context constructor; after the no-argument one, context is null and the !!
   * throws.
   */
  fun createDriver(): SqlDriver {
    return AndroidSqliteDriver(
      schema = MessengerCache.Schema,
      context = context!!,
      name = "messenger_cache.db",
    )
  }
}
