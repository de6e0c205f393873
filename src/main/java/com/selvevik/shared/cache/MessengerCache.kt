/*
 * Declares the cache database handle, a Transacter exposing the query object, with companion
 * helpers for its schema and for opening it over a driver.
 */
package com.selvevik.shared.cache

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.selvevik.shared.cache.shared.schema
import com.selvevik.shared.cache.shared.newInstance

public interface MessengerCache : Transacter {
  public val messengerCacheQueries: MessengerCacheQueries

  public companion object {
    /**
     * Has no backing field, so each access reads schema again.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MessengerCache::class.schema

    /**
     * DriverFactory builds its driver from this same Schema.
     */
    public operator fun invoke(driver: SqlDriver): MessengerCache = MessengerCache::class.newInstance(driver)
  }
}
