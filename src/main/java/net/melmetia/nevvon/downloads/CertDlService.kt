/*
 * Downloads certificate files on an IntentService worker thread. A caller builds the Intent with
 * getDownloadService, which packs the source URL, destination subpath and file name into extras.
 * onHandleIntent reads them back, and startDownload enqueues an authenticated DownloadManager
 * request. The returned id is then appended with the file name to the shared
 * CertDownloadsHolder.downloads list, which is created lazily on first use.
 */
package net.melmetia.nevvon.downloads

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import net.melmetia.nevvon.Utils
import net.melmetia.nevvon.helpers.CertDownloadsHolder
import java.util.ArrayList

class CertDlService: IntentService("CertificateDownloadService") {

    companion object {
        val DOWNLOAD_PATH = "net.melmetia.nevvon.downloads_CertificateDownloadService_Download_Path"
        val DESTINATION_PATH = "net.melmetia.nevvon.downloads_CertificateDownloadService_Destination_Path"
        val FILENAME = "net.melmetia.nevvon.downloads_CertificateDownloadService_Filename"

        /**
         * The extra keys match the ones onHandleIntent reads. fileName is concatenated straight
         * onto destinationPath, so "certs/" plus "a.pdf" gives "certs/a.pdf", while "certs" would
         * give "certsa.pdf".
         */
        fun getDownloadService(callingClassContext: Context, downloadPath: String, destinationPath: String, fileName: String): Intent {
            val intent = Intent(callingClassContext, CertDlService::class.java)
            return intent.putExtra(DOWNLOAD_PATH, downloadPath)
                    .putExtra(DESTINATION_PATH, destinationPath)
                    .putExtra(FILENAME, fileName)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val downloadPath = intent?.getStringExtra(DOWNLOAD_PATH)
        val destPath = intent?.getStringExtra(DESTINATION_PATH)
        val filename = intent?.getStringExtra(FILENAME)

        // Only the URL and destination decide whether a download starts; if the file name extra is
        // absent, filename!! throws a NullPointerException instead of skipping.
        if (downloadPath != null && destPath != null) {
            startDownload(downloadPath, destPath, filename!!)
        }
    }

    private fun startDownload(downloadPath: String, destinationPath: String, fileName: String) {
        // The X-Authorization header takes utils.mAuthToken; a null token throws at the !! before
        // anything is enqueued or recorded.
        val utils = Utils(applicationContext)
        val uri = Uri.parse(downloadPath)
        // OR-ing the two flags lets the download run over either mobile data or Wi-Fi.
        val downloadTypes = DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
        // The destination resolves inside the app-specific external Downloads directory, and the
        // notification shows fileName as its title.
        val downloadRequest = DownloadManager.Request(uri)
                .setAllowedNetworkTypes(downloadTypes)
                .addRequestHeader("Content-Type","application/json; charset=utf-8")
                .addRequestHeader("Accept","application/json")
                .addRequestHeader("X-Authorization", utils.mAuthToken!!)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // Finished downloads stay visible in the notification
                .setTitle(fileName)
                .setDescription("Downloading certificate")
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalFilesDir(applicationContext, Environment.DIRECTORY_DOWNLOADS, destinationPath + fileName)

        // The list is static shared state, so it is created only once and then reused across
        // intents.
        if (CertDownloadsHolder.downloads == null) {
            CertDownloadsHolder.downloads = ArrayList<CertDlObject>()
        }
        val downloads = CertDownloadsHolder.downloads!!

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the id at once; the transfer itself proceeds in the system download
        // service after this method returns.
        val downloadId = downloadManager.enqueue(downloadRequest)

        // The id is recorded only after a successful enqueue, keyed with the file name so that
        // entries can later be matched to completed downloads.
        downloads.add(CertDlObject(downloadId, fileName))
    }
}
