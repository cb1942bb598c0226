/*
 * The application: starts Fresco once, before any layout inflates a SimpleDraweeView. Its image
 * pipeline runs in Java only (no native memory or transcoder), which works on every device and
 * under Robolectric.
 */
package org.syrovik

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val config = ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
        config.experiment().setNativeCodeDisabled(true)
        Fresco.initialize(this, config.build())
    }
}
