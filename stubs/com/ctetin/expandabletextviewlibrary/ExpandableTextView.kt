/*
 * Stand-in for the ExpandableTextView library (com.ctetin.expandabletextviewlibrary), which no
 * registry serves: a TextView whose content shows its links and @mentions as tappable spans; a tap
 * calls the link listener with the span's type, its text and the text it stands for.
 */
package com.ctetin.expandabletextviewlibrary

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ctetin.expandabletextviewlibrary.app.LinkType

class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun interface OnLinkClickListener {
        fun onLinkClickListener(type: LinkType, content: String, selfContent: String)
    }

    private var linkClickListener: OnLinkClickListener? = null

    fun setLinkClickListener(listener: OnLinkClickListener) {
        linkClickListener = listener
    }

    fun setContent(content: String) {
        val spannable = SpannableString(content)
        for ((regex, type) in listOf(URL to LinkType.LINK_TYPE, MENTION to LinkType.MENTION_TYPE)) {
            for (match in regex.findAll(content)) {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        linkClickListener?.onLinkClickListener(type, match.value, match.value)
                    }
                }, match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        setLinkTextColor(Color.rgb(0x1E, 0x88, 0xE5))
        movementMethod = LinkMovementMethod.getInstance()
        text = spannable
    }

    private companion object {
        val URL = Regex("https?://[^\\s]+")
        val MENTION = Regex("(?<![\\w/])@[\\w.]+")
    }
}
