/*
 * Shows the system delete icon as the right compound drawable only while the field holds text, and
 * clears the text when a tap ends on that icon. updateClearIcon runs after init and after every
 * text change to keep the icon in step. onTouchEvent checks whether the tap fell inside the icon's
 * strip of the right padding.
 */
package me.cytafen.customer.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear cross at its right end while it holds text; tapping the cross empties it.
 */
public class ClearEditText extends EditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_delete);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here once, to its
        // intrinsic size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The icon fills the strip between the total right padding, which includes the
            // drawable, and the plain right padding. In a 300px field with 10px padding, a 40px
            // icon and no drawable padding, taps with x between 250 and 290 clear the text.
            boolean onCross = event.getX() > getWidth() - getTotalPaddingRight()
                    && event.getX() < getWidth() - getPaddingRight();
            if (onCross) {
                setText("");
            }
        }
        // The event still goes on to EditText, so focus and cursor handling keep working.
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // Called by the TextView constructor before init() has run.
        if (clearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = length() > 0 ? clearDrawable : null;
        // The drawables are set only when the icon actually changes, which avoids a relayout on
        // every keystroke; the left, top and bottom drawables stay as they are.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }
}
