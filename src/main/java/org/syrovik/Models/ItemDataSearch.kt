/*
 * One search result: a title of the catalogue as the search cards show it. Defaults allow
 * construction with no arguments for Firestore.
 */
package org.syrovik.Models

data class ItemDataSearch(
    var id: Long = 0,
    var name: String? = null,
    var type: String? = null,
    var image_url: String = "",
)
