/*
 * View binding of layout layout_edit_comment, as the build tool would generate it: the views of the
 * edit-comment dialog.
 */
package org.syrovik.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.syrovik.R

class LayoutEditCommentBinding private constructor(val root: View) {
    val edComment: EditText = root.findViewById(R.id.edComment)
    val checkboxCommentEdit: CheckBox = root.findViewById(R.id.checkboxCommentEdit)
    val btnEditComment: Button = root.findViewById(R.id.btnEditComment)

    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutEditCommentBinding(inflater.inflate(R.layout.layout_edit_comment, null, false))
    }
}
