/*
 * A spinner whose tap opens a Material bottom sheet with a ListView from the sypi_list layout
 * instead of the usual dropdown. Each constructor builds the dialog at once, so the lateinit
 * fields are set before performClick or setAdapter can run. Tapping a row in the sheet selects
 * that position on the spinner and closes the sheet.
 */
package com.obrito.plugin.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obrito.plugin.R
import com.obrito.plugin.SpinnerItemAdapter

class BottomSheetDialogSpinner : AppCompatSpinner {

    lateinit var mBottomSheetDialog: BottomSheetDialog
    lateinit var mBottomSheetDialogContent: ListView

    constructor(context: Context) : super(context) {
        setupDialog()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupDialog()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupDialog()
    }

    fun setupDialog() {

        mBottomSheetDialog = BottomSheetDialog(context)
        mBottomSheetDialog.setContentView(R.layout.sypi_list)
        // The !! throws a NullPointerException during construction if the sypi_list layout has no
        // view with id items.
        mBottomSheetDialogContent = mBottomSheetDialog.findViewById(R.id.items)!!
        mBottomSheetDialogContent.setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            setSelection(position)
            mBottomSheetDialog.dismiss()
        }
    }

    /**
     * While the sheet is hidden, a click only shows it and reports the click as handled. The stock
     * spinner click runs only if the sheet is already showing.
     */
    override fun performClick(): Boolean {
        return if (!mBottomSheetDialog.isShowing) {
            mBottomSheetDialog.show()
            true
        } else super.performClick()
    }

    // Feeds the same adapter to the spinner and to the list in the bottom sheet
    fun setAdapter(adapter: SpinnerItemAdapter<String>) {
        super.setAdapter(adapter)
        mBottomSheetDialogContent.adapter = adapter
    }
}
