/* The studios that the home screen's studios group lists. */
package org.syrovik.Models

data class Studio(
    var studios: ArrayList<String>? = null,
)
