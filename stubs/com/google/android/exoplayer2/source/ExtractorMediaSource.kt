// Stand-in for ExoPlayer's ExtractorMediaSource (gone from the served 2.14.2): its factory hands
// on to the served ProgressiveMediaSource.Factory.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource

object ExtractorMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) {
        private val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)

        fun createMediaSource(uri: Uri): MediaSource = progressive.createMediaSource(MediaItem.fromUri(uri))
    }
}
