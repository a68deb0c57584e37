package com.obrito.plugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.obrito.plugin.R;

/**
 * Text input layout that moves the hint of its edit text onto the layout on the first draw
 * and pads its error and helper text views.
 */
public class WorkaroundTextInputLayout extends TextInputLayout {

    public boolean hintApplied;
    public CharSequence hint;
    public TextView errorView;
    public TextView helperTextView;

    public WorkaroundTextInputLayout(Context context) {
       this(context, null);
    }

    public WorkaroundTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setErrorEnabled(true);
        errorView = findViewById(R.id.textinput_error);
        // Padding is in raw pixels, so this is 4 px above the text at any screen density.
        errorView.setPadding(0, 4, 0, 0);
        setHelperTextEnabled(true);
        helperTextView = findViewById(R.id.textinput_helper_text);
        helperTextView.setPadding(0, 4, 0, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            // Kept before super.addView sees the child, as a fallback for onDraw when the edit
            // text's hint is empty by then.
            hint = ((EditText) child).getHint();
        }
        super.addView(child, index, params);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Applied once: take the edit text's hint (if any) and show it on the layout instead
        if (!hintApplied && ViewCompat.isLaidOut(this)) {
            setHint(null);
            EditText editText = getEditText();
            // A non-empty hint still on the edit text replaces the one kept from addView and is
            // cleared there; otherwise the kept hint, possibly null, goes on the layout.
            CharSequence inputHint = editText.getHint();
            if (inputHint != null && inputHint.length() > 0) {
                hint = inputHint;
                editText.setHint(null);
            }
            setHint(hint);
            hintApplied = true;
        }
    }

}
