/*
 * One title of the catalogue (a document of the anime collection or a list entry): the fields the
 * cards and details screens show. Defaults allow construction with no arguments for Firestore.
 */
package org.syrovik.Models

data class ItemData(
    var id: Long = 0,
    var mal_id: Long = 0,
    var name: String? = null,
    var type: String? = null,
    var image_url: String = "",
)
