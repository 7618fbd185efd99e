/*
 * Room database holding shipment records, one instance per process. A converter stores each
 * record's list of photo URIs as a single JSON text column.
 */
package com.example.scanpack.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.Gson

@Database(entities = [ShipmentRecord::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun shipmentDao(): ShipmentDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** 每个进程一个数据库 */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The second null check inside synchronized stops two threads that both missed the
            // first check from building two databases. @Volatile makes the stored instance visible
            // to other threads.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "scanpack.db")
                .build().also { instance = it }
        }
    }
}

/** photoUris 以 JSON 数组存为一列 */
class Converters {
    @TypeConverter
    fun fromList(list: List<String>): String = Gson().toJson(list)

    /**
     * Reads a JSON array back into a list, e.g. ["a","b"] becomes listOf("a", "b").
     */
    @TypeConverter
    fun toList(json: String): List<String> = Gson().fromJson(json, Array<String>::class.java).toList()
}
