/*
 * Room database over the statements table, built lazily once per process and shared through a
 * companion singleton handing out the StatementDao.
 */
package net.melmetia.nevvon.sqlite

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The database for the statements
 */
@Database(entities = arrayOf(Statement::class), version = 1, exportSchema = false)
abstract class NevvonDataBase: RoomDatabase() {

    abstract fun statementDao(): StatementDao

    companion object {

        @Volatile
        private var instance: NevvonDataBase? = null

        fun getInstance(context: Context): NevvonDataBase? {
            if (instance == null) {
                synchronized(NevvonDataBase::class) {
                    // Rechecked under the lock so racing threads build only one database;
                    // applicationContext keeps an activity from being held.
                    if (instance == null) instance = Room.databaseBuilder(
                            context.applicationContext,
                            NevvonDataBase::class.java,
                            "nevvon.db").build()
                }
            }
            return instance
        }

        /**
         * Only clears the reference; the next getInstance call builds a new database.
         */
        fun destroyInstance() {
            instance = null
        }
    }
}
