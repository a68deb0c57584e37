/*
 * Checks two widgets in a Robolectric activity. The spinner must open a bottom sheet dialog
 * instead of a popup, take its pick from the sheet's list and close the sheet. The text input
 * layout must pad its error and helper views and move the EditText's hint onto itself during its
 * first draw.
 */
package com.obrito.plugin.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.obrito.plugin.SpinnerItemAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun bottomSheetSpinnerPicksFromTheSheet() {
        val spinner = BottomSheetDialogSpinner(activity)
        activity.setContentView(spinner)
        spinner.setAdapter(SpinnerItemAdapter(activity, listOf("red", "green", "blue")))

        assertTrue(spinner.performClick())
        assertTrue(spinner.mBottomSheetDialog.isShowing)
        // No popup window means the spinner's stock dropdown was never opened.
        assertNull(shadowOf(activity.application).latestPopupWindow)
        val list = spinner.mBottomSheetDialogContent
        assertEquals(listOf("red", "green", "blue"), (0 until list.count).map { list.getItemAtPosition(it) })

        // Clicking position 2 selects "blue" and dismisses the sheet.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2L)
        assertEquals(2, spinner.selectedItemPosition)
        assertEquals("blue", spinner.selectedItem)
        assertFalse(spinner.mBottomSheetDialog.isShowing)
    }

    @Test
    fun textInputLayoutPadsItsTextsAndTakesTheHintOnFirstDraw() {
        val layout = WorkaroundTextInputLayout(activity)
        // Both paddings are set when the layout is built, before any child or draw.
        assertEquals(4, layout.errorView.paddingTop)
        assertEquals(4, layout.helperTextView.paddingTop)
        val editText = EditText(activity)
        layout.addView(editText)
        editText.hint = "Email"
        activity.setContentView(layout)

        val spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        layout.measure(spec, spec)
        layout.layout(0, 0, 400, 400)
        // The draw is what triggers the hint transfer checked below; measuring and laying out
        // alone are not asserted to do it.
        layout.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))

        assertTrue(layout.hintApplied)
        assertEquals("Email", layout.getHint().toString())
        // The hint now lives on the layout only.
        assertNull(editText.hint)
    }
}
