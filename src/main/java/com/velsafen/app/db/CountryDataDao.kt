/*
 * Room data-access interface for the countryData table: read every row, upsert one Country by
 * primary key, or clear the table.
 */
package com.velsafen.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.velsafen.app.models.Country

@Dao
interface CountryDataDao {
    @Query("SELECT * from countryData")
    suspend fun getAll(): List<Country>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCountry(country: Country)

    /**
     * Returns the count of deleted rows and is not suspend, so callers choose the thread it runs
     * on.
     */
    @Query("DELETE from countryData")
    fun deleteAll(): Int
}
