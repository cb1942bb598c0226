/* The app's Glide module, from which Glide's annotation processor makes GlideApp. */
package org.syrovik.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class AppGlide : AppGlideModule()
