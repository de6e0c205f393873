/*
 * Adds extensions on MessengerCache::class that return the schema and a new instance, so callers
 * never reference the internal MessengerCacheImpl. JvmName fixes the JVM class name of these
 * top-level functions.
 */
@file:JvmName("MessengerCacheImplKt")

package com.selvevik.shared.cache.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.selvevik.shared.cache.MessengerCache

import kotlin.reflect.KClass

internal val KClass<MessengerCache>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MessengerCacheImpl.Schema

internal fun KClass<MessengerCache>.newInstance(driver: SqlDriver): MessengerCache =
    MessengerCacheImpl(driver)
