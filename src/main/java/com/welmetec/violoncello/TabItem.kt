/*
 * Holds a tab's title and URL as an immutable pair.
 */
package com.welmetec.violoncello

data class TabItem(
    val itemTitle: String,
    val itemURL: String
)
