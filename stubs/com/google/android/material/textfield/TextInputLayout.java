// Stand-in for com.google.android.material.textfield.TextInputLayout (Material): a row holding the
// EditText (which shows the hint) and, once a listener is set, an end icon button.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    private EditText editText;
    private ImageButton endIcon;
    private CharSequence hint;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            // A second EditText replaces the first here, while Material throws an
            // IllegalArgumentException if one is already present.
            editText = (EditText) child;
            if (hint != null) editText.setHint(hint);
            params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            index = 0;
        }
        super.addView(child, index, params);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) editText.setHint(hint);
    }

    public void setEndIconOnClickListener(View.OnClickListener listener) {
        if (endIcon == null) {
            // The button appears, with a camera image, as soon as any listener is set. In
            // Material, whether an end icon shows and what it looks like depend on its end icon
            // mode.
            endIcon = new ImageButton(getContext());
            endIcon.setImageResource(android.R.drawable.ic_menu_camera);
            endIcon.setContentDescription("end icon");
            addView(endIcon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        endIcon.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editText != null) editText.setEnabled(enabled);
        if (endIcon != null) endIcon.setEnabled(enabled);
    }
}
