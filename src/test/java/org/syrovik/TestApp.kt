/*
 * The application under Robolectric, which takes Test<App> in place of App: it also starts the
 * content providers of the manifest that the libraries need (Picasso's), as Android does before
 * the application starts and Robolectric does not.
 */
package org.syrovik

import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

class TestApp : App() {
    override fun onCreate() {
        super.onCreate()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "org.syrovik.com.squareup.picasso")
    }
}
