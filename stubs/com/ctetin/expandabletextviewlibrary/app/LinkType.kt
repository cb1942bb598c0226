/* Stand-in for ExpandableTextView's LinkType (see ../ExpandableTextView.kt): what a tapped span is. */
package com.ctetin.expandabletextviewlibrary.app

enum class LinkType { LINK_TYPE, MENTION_TYPE }
