/*
 * Defines the Room database holding the Country table at schema version 1, and hands out one
 * shared instance that is built on first request.
 */
package com.velsafen.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.velsafen.app.models.Country

@Database(entities = [
    Country::class
], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun countryDataDao(): CountryDataDao

    companion object {

        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside synchronized stops two racing threads from both building a database.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        /**
         * Only drops the reference, so the next getInstance call builds a new instance.
         */
        fun destroyInstance() {
            INSTANCE = null
        }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext,
                AppDatabase::class.java, "velsafen.db")
                .build()
    }
}
