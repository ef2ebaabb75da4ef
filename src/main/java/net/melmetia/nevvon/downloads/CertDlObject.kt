/*
 * Pairs a download-manager id with the file name of the certificate it fetches.
 */
package net.melmetia.nevvon.downloads

class CertDlObject(val downloadID: Long, val fileName: String) {
}
