/*
 * Room access to the statements table: insert, batched reads, and deletion by id or entirely.
 */
package net.melmetia.nevvon.sqlite

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface StatementDao {

    /**
     * Without ORDER BY, which 100 rows return is unspecified.
     */
    @Query("SELECT * FROM statements LIMIT 100")
    fun getAll(): List<Statement>

    @Insert
    fun insert(item: Statement)

    @Query("DELETE FROM statements WHERE id = :statId")
    fun delete(statId: Long)

    @Query("DELETE FROM statements")
    fun deleteAll()
}
