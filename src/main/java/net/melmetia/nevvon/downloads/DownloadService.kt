/*
 * Downloads content files on an IntentService worker thread, carrying extra metadata alongside
 * each request. getDownloadService packs the URL, destination subpath, file name, duration,
 * notification title and description, and the tincan params and endpoint into Intent extras.
 * onHandleIntent unpacks them and, when both URL and destination are present, passes everything to
 * startDownload. startDownload enqueues an authenticated DownloadManager request and appends a
 * DownloadObject to the lazily created static DownloadsHolder.downloads list.
 */
package net.melmetia.nevvon.downloads

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import net.melmetia.nevvon.Utils
import net.melmetia.nevvon.helpers.DownloadsHolder
import java.util.ArrayList

class DownloadService: IntentService(DownloadService::class.java.simpleName) {

    companion object {
        /**
         * Keys are built from the class's simple name, giving
         * "net.melmetia.nevvon.downloads_DownloadService_Download_Path"; both writer and reader
         * use these same constants, so they always agree.
         */
        val DOWNLOAD_PATH = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Download_Path"
        val DESTINATION_PATH = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Destination_Path"
        val FILENAME = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Filename"
        val DURATION = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Duration"
        val NOTIFICATION_TITLE = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Notification_Title"
        val NOTIFICATION_DESCRIPTION = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Notification_Description"
        val NOTIFICATION_TINCAN_PARAMS = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Notification_Tincan_Params"
        val NOTIFICATION_TINCAN_ENDPOINT = "net.melmetia.nevvon.downloads_" + DownloadService::class.java.simpleName + "_Notification_Tincan_Endpoint"

        /**
         * All eight values are stored as String extras, and onHandleIntent reads each one back
         * under the same key.
         */
        fun getDownloadService(callingClassContext: Context, downloadPath: String, destinationPath: String, fileName: String, duration: String, notTitle: String, notDesc: String, tincanParams: String, tincanEndpoint: String): Intent {
            val intent = Intent(callingClassContext, DownloadService::class.java)
            return intent.putExtra(DOWNLOAD_PATH, downloadPath)
                    .putExtra(DESTINATION_PATH, destinationPath)
                    .putExtra(FILENAME, fileName)
                    .putExtra(DURATION, duration)
                    .putExtra(NOTIFICATION_TITLE, notTitle)
                    .putExtra(NOTIFICATION_DESCRIPTION, notDesc)
                    .putExtra(NOTIFICATION_TINCAN_PARAMS, tincanParams)
                    .putExtra(NOTIFICATION_TINCAN_ENDPOINT, tincanEndpoint)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val downloadPath = intent?.getStringExtra(DOWNLOAD_PATH)
        val destPath = intent?.getStringExtra(DESTINATION_PATH)
        val filename = intent?.getStringExtra(FILENAME)
        val duration = intent?.getStringExtra(DURATION)
        val notTitle = intent?.getStringExtra(NOTIFICATION_TITLE)
        val notDesc = intent?.getStringExtra(NOTIFICATION_DESCRIPTION)
        val tincanParams = intent?.getStringExtra(NOTIFICATION_TINCAN_PARAMS)
        val tincanEndpoint = intent?.getStringExtra(NOTIFICATION_TINCAN_ENDPOINT)

        // Only the URL and destination gate the download; if any of the other six extras is
        // missing, its !! throws a NullPointerException instead of skipping.
        if (downloadPath != null && destPath != null) {
            startDownload(downloadPath, destPath, filename!!, duration!!, notTitle!!, notDesc!!, tincanParams!!, tincanEndpoint!!)
        }
    }

    private fun startDownload(downloadPath: String, destinationPath: String, fileName: String, duration: String, title: String, description: String, tincanParams: String, tincanEndpoint: String) {
        // The auth header uses utils.mAuthToken, and a null token throws at the !! before the
        // request is enqueued.
        val utils = Utils(applicationContext)
        val uri = Uri.parse(downloadPath)
        val downloadTypes = DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
        // Unlike the certificate service, the notification text here comes from the caller's title
        // and description, while the file is saved at destinationPath + fileName under the app's
        // external Downloads directory.
        val downloadRequest = DownloadManager.Request(uri)
                .setAllowedNetworkTypes(downloadTypes)
                .addRequestHeader("Content-Type","application/json; charset=utf-8")
                .addRequestHeader("Accept","application/json")
                .addRequestHeader("X-Authorization", utils.mAuthToken!!)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // Finished downloads stay visible in the notification
                .setTitle(title)
                .setDescription(description)
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalFilesDir(applicationContext, Environment.DIRECTORY_DOWNLOADS, destinationPath + fileName)

        // Initialising the shared static list only when it is null keeps entries from earlier
        // intents.
        if (DownloadsHolder.downloads == null) {
            DownloadsHolder.downloads = ArrayList<DownloadObject>()
        }
        val downloads = DownloadsHolder.downloads!!

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue hands the request to the system download service and returns its id immediately.
        val downloadId = downloadManager.enqueue(downloadRequest)

        // The stored duration and tincan values travel with the id, so whatever reads the list can
        // recover them once the download with that id completes.
        downloads.add(DownloadObject(downloadId, fileName, duration, tincanParams, tincanEndpoint))
    }
}
