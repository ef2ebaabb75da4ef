/*
 * Uploads statements queued in the local database as PUT requests and deletes each one once the
 * server answers with HTTP 200. Starting the service with the Intent from getStatementsService
 * runs onHandleIntent on the IntentService worker thread, which reads every stored row and hands
 * each one to WSLauncher. Replies come back through result and are matched to rows by comparing
 * response.service with the row's endpoint plus statementID. A row whose request fails stays
 * stored and is sent again the next time the service runs.
 */
package net.melmetia.nevvon.helpers

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import net.melmetia.nevvon.sqlite.NevvonDataBase
import org.json.JSONObject
import java.net.HttpURLConnection

class StatementsService : IntentService("StatementsService"), MDelegate {

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            sendStatements()
        }
    }

    /**
     * Sends nothing when the database, the DAO or the stored list is missing or empty.
     */
    private fun sendStatements() {
        val nevvonDB = NevvonDataBase.getInstance(applicationContext)
        val statementsDao = nevvonDB?.statementDao()
        val statements = statementsDao?.getAll()
        if (statements != null && statements.isNotEmpty()) {
            val launcher = WSLauncher(applicationContext, this)
            for (statement in statements) {
                // A body that is not valid JSON makes JSONObject throw, which stops the loop
                // before the remaining statements are sent.
                val body = JSONObject(statement.bodyStr)
                // This only starts the request; the outcome arrives later in result(), which deletes
                // the statement once the server has confirmed it.
                launcher.sendPut(statement.endpoint + statement.statementID, "STATEMENTS", null, body)
            }
        }
    }

    override fun result(response: MResponse) {
        when (response.operation) {
            "STATEMENTS" -> {
                // Only a reply with no error flag and status 200 counts as success; any other
                // code, including other 2xx codes, keeps the row.
                if (!response.hasError && response.errorCode==HttpURLConnection.HTTP_OK) {
                    Log.d("STATEMENTS RECEIVER", "PUT SENT")
                    // Replies arrive on the main thread, where Room refuses queries.
                    Thread {
                        val statementsDao = NevvonDataBase.getInstance(applicationContext)!!.statementDao()
                        // Deletes every row whose endpoint plus ID matches, so one successful
                        // reply also removes duplicates of that statement.
                        statementsDao.getAll().filter { it.endpoint + it.statementID == response.service }
                                .forEach { statementsDao.delete(it.id!!) }
                    }.start()
                } else {
                    Log.d("STATEMENTS RECEIVER", "PUT FAILED")
                }
            }
        }
    }

    companion object {
        /**
         * Builds an explicit Intent for this service; the caller still has to start it.
         */
        fun getStatementsService(callingClassContext: Context): Intent {
            return Intent(callingClassContext, StatementsService::class.java)
        }
    }
}
