/*
 * The app's Glide module, from which Glide's annotation processor makes GlideApp. Besides URLs it
 * loads Firebase Storage references, through their download URL.
 */
package org.syrovik.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference
import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit

@GlideModule
class AppGlide : AppGlideModule() {

    /**
     * append places this loader after Glide's built-in ones, so only StorageReference models,
     * which no default loader takes, come here. The factory keeps no state, so teardown has
     * nothing to release.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(StorageReference::class.java, InputStream::class.java, object : ModelLoaderFactory<StorageReference, InputStream> {
            override fun build(multiFactory: MultiModelLoaderFactory) = StorageLoader()
            override fun teardown() {}
        })
    }

    class StorageLoader : ModelLoader<StorageReference, InputStream> {
        /**
         * Accepts every reference without checking it.
         */
        override fun handles(model: StorageReference) = true

        /**
         * The cache key is the reference's path alone. Two references to the same path share
         * cached images, and a new file stored at that path is served from the cache until the
         * cache entry goes.
         */
        override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model.path), object : DataFetcher<InputStream> {
                private var stream: InputStream? = null

                override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
                    try {
                        // Tasks.await blocks the thread; Glide calls loadData off the main thread,
                        // where await is allowed. After 30 seconds a TimeoutException is passed to
                        // onLoadFailed.
                        val url = Tasks.await(model.downloadUrl, 30, TimeUnit.SECONDS)
                        // Kept in the field so cleanup can close it. If openStream throws, the
                        // field stays null.
                        stream = URL(url.toString()).openStream()
                        callback.onDataReady(stream)
                    } catch (e: Exception) {
                        callback.onLoadFailed(e)
                    }
                }

                // Glide calls this once the stream has been read or the load has failed. The safe
                // call covers the case where no stream was opened.
                override fun cleanup() {
                    stream?.close()
                }

                // Does nothing, so a load that is already waiting on downloadUrl or opening the
                // stream runs to its end.
                override fun cancel() {}
                override fun getDataClass() = InputStream::class.java
                // REMOTE marks the data as fetched over the network, which Glide's disk-cache
                // strategy takes into account.
                override fun getDataSource() = DataSource.REMOTE
            })
    }
}
