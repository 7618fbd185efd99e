/*
 * Room access to shipment records: insert one, watch all of them newest first, list those not yet
 * synced, and set a record's sync status and server id.
 */
package com.example.scanpack.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ShipmentDao {

    /**
     * Returns the row id that Room generated for the new record.
     */
    @Insert
    suspend fun insert(record: ShipmentRecord): Long

    /** 全部记录，最新的在前 */
    @Query("SELECT * FROM shipment_records ORDER BY timestamp DESC, id DESC")
    fun getAllLive(): LiveData<List<ShipmentRecord>>

    /** 尚未 SYNCED 的记录（PENDING 与 FAILED），按保存顺序 */
    suspend fun getUnsynced(): List<ShipmentRecord> = getAllExcept("SYNCED")

    @Query("SELECT * FROM shipment_records WHERE syncStatus != :status ORDER BY id")
    suspend fun getAllExcept(status: String): List<ShipmentRecord>

    /**
     * Status and cloudId are written together, so passing null clears any earlier cloudId.
     */
    @Query("UPDATE shipment_records SET syncStatus = :status, cloudId = :cloudId WHERE id = :id")
    suspend fun updateSyncStatus(id: Long, status: String, cloudId: Long?)
}
