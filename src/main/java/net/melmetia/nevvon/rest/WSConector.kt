/*
 * Gives the app one shared Volley request queue and image loader. getInstance creates the single
 * instance on the first call. The queue and the loader are created lazily on first use, and the
 * queue is built from the application context.
 */
package net.melmetia.nevvon.rest

import android.content.Context
import android.graphics.Bitmap
import androidx.collection.LruCache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley

class WSConector constructor(context: Context) {

    val imageLoader: ImageLoader by lazy {
        ImageLoader(requestQueue, object : ImageLoader.ImageCache {
            // Holds up to 20 bitmaps keyed by URL, counted by entries rather than bytes, and
            // evicts the least recently used one.
            private val cache = LruCache<String, Bitmap>(20)

            // null tells Volley the image is not cached yet
            override fun getBitmap(url: String): Bitmap? {
                return cache[url]
            }

            override fun putBitmap(url: String, bitmap: Bitmap) {
                cache.put(url, bitmap)
            }
        })
    }

    val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    companion object {

        @Volatile
        private var INSTANCE: WSConector? = null

        /**
         * The volatile read skips locking once the instance exists, and the second check inside
         * the lock stops two threads from each creating one. Later calls ignore their context
         * argument.
         */
        fun getInstance(context: Context) =
                INSTANCE ?: synchronized(this) {
                    INSTANCE
                            ?: WSConector(context).also {
                        INSTANCE = it
                    }
                }
    }
}
