package com.obrito.plugin

import android.content.Context
import android.widget.ArrayAdapter

/**
 * One adapter for both a spinner and a list: each item is shown as its text.
 */
class SpinnerItemAdapter<T>(context: Context, items: List<T>) :
    ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
