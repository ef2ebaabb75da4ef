/*
 * Holds one process-wide list of CertDlObject entries, which dispose clears by setting it to null.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.downloads.CertDlObject

class CertDownloadsHolder {
    companion object {
        var downloads: ArrayList<CertDlObject>? = null

        fun dispose() {
            downloads = null
        }
    }
}
