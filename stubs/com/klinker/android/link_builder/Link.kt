/*
 * Stand-in for the link_builder library (com.klinker.android.link_builder), which no registry
 * serves: a Link names a phrase of a TextView's text; applyLinks colours each occurrence and makes
 * it call the link's listener when tapped.
 */
package com.klinker.android.link_builder

import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

class Link(val text: String) {

    fun interface OnClickListener {
        fun onClick(clickedText: String)
    }

    internal var textColor = 0
    internal var highlightedColor = 0
    internal var underlined = true
    internal var clickListener: OnClickListener? = null

    fun setTextColor(color: Int) = apply { textColor = color }

    fun setTextColorOfHighlightedLink(color: Int) = apply { highlightedColor = color }

    fun setUnderlined(underlined: Boolean) = apply { this.underlined = underlined }

    fun setOnClickListener(listener: OnClickListener) = apply { clickListener = listener }
}

fun TextView.applyLinks(vararg links: Link) {
    val spannable = SpannableString(text)
    for (link in links) {
        var start = text.indexOf(link.text)
        while (start >= 0 && link.text.isNotEmpty()) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    link.clickListener?.onClick(link.text)
                }

                override fun updateDrawState(paint: TextPaint) {
                    paint.color = link.textColor
                    paint.isUnderlineText = link.underlined
                }
            }, start, start + link.text.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(link.text, start + link.text.length)
        }
        // A TextView has only one highlight colour, so the last link's setting serves every link
        // here. Its RGB is kept at alpha 0x40, so 0xFF336699 gives 0x40336699. link_builder shades
        // each link with its own colour.
        highlightColor = link.highlightedColor and 0x00FFFFFF or 0x40000000
    }
    movementMethod = LinkMovementMethod.getInstance()
    text = spannable
}
