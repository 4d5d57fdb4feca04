/*
 * Holds one bookmark's page title and URL as a simple value.
 */
package com.welmetec.violoncello

data class BookmarkItem(val itemTitle:String, val itemURL:String) {
}
