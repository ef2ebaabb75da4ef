/*
 * Records an enqueued download's id together with its file name, duration and tincan values.
 */
package net.melmetia.nevvon.downloads

class DownloadObject(val downloadID: Long, val fileName: String, val duration: String, val tincanParams: String, val tincanEndpoint: String) {
}
