/*
 * Intercepts the text context menu and reroutes the normal paste action to the plain-text paste
 * action.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText whose paste inserts the clipboard as plain text, without the styling of its source.
 */
public class PasteEditText extends EditText {

    public PasteEditText(Context context) {
        super(context);
    }

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            // Every other menu action, including a direct plain-text paste, passes through
            // unchanged.
            id = android.R.id.pasteAsPlainText;
        }
        return super.onTextContextMenuItem(id);
    }
}
