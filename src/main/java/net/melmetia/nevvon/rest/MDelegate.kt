/*
 * Callback through which a caller receives a finished request's MResponse.
 */
package net.melmetia.nevvon.rest

interface MDelegate {
    fun result(response: MResponse)
}
