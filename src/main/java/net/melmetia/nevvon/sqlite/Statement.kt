package net.melmetia.nevvon.sqlite

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A statement stored in the local database
 */
@Entity(tableName = "statements")
data class Statement(

        @PrimaryKey(autoGenerate = true)
        var id: Long? = null,

        @ColumnInfo(name = "endpoint")
        var endpoint: String = "",

        @ColumnInfo(name = "statementID")
        var statementID: String = "",

        @ColumnInfo(name = "bodyStr")
        var bodyStr: String = "")
