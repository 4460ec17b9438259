package com.zenveren.component.actionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button tinted with its colorFilter, and with colorFilterPressed while it is pressed.
 */
public class ActionButton extends Button {
    private final int colorFilter;
    private final int colorFilterPressed;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ActionButtonResources.ActionButtonStyleable.ActionButton);
        colorFilter = a.getColor(ActionButtonResources.ActionButtonStyleable.ActionButton_colorFilter, 0);
        // The pressed colour defaults to the normal one, so without colorFilterPressed the tint
        // does not change on press.
        colorFilterPressed = a.getColor(ActionButtonResources.ActionButtonStyleable.ActionButton_colorFilterPressed, colorFilter);
        // The values are already copied into fields; the TypedArray must not be used after
        // recycle.
        a.recycle();
        // Needed here because the super constructor's calls ran while both colours were 0.
        applyFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyFilter();
    }

    private void applyFilter() {
        Drawable background = getBackground();
        // Called from the super constructor before the colours are read; they are still 0 then.
        if (background != null && colorFilter != 0)
            background.setColorFilter(isPressed() ? colorFilterPressed : colorFilter, PorterDuff.Mode.SRC_ATOP);
    }
}
