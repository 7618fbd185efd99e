package com.example.scanpack.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一条发货记录；syncStatus 为 PENDING、SYNCED 或 FAILED，cloudId 为服务器返回的 id */
@Entity(tableName = "shipment_records")
data class ShipmentRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val waybill: String,
    val barcode: String,
    val productName: String,
    val note: String,
    val photoUris: List<String>,
    val syncStatus: String,
    val timestamp: Long = System.currentTimeMillis(),
    val cloudId: Long? = null
)
