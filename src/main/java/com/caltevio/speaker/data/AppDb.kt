/*
 * The app's Room database, one file "speaker.db" holding the payments and contacts tables. get
 * opens a single shared instance on first use; Room builds it from AppDb_Impl, which creates and
 * checks the tables and hands out the DAO implementations.
 */
package com.caltevio.speaker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PaymentEntity::class, ContactEntity::class], version = 1)
abstract class AppDb : RoomDatabase() {

    abstract fun payments(): PaymentDao

    abstract fun contacts(): ContactDao

    companion object {
        @Volatile private var inst: AppDb? = null

        /**
         * Double-checked locking, as in SpeakerCore.get: every caller shares one instance, and so
         * one invalidation tracker, which is what lets a write anywhere reach every open Flow.
         * Room finds AppDb_Impl by name next to this class.
         */
        fun get(ctx: Context): AppDb = inst ?: synchronized(this) {
            inst ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "speaker.db")
                .build().also { inst = it }
        }
    }
}
