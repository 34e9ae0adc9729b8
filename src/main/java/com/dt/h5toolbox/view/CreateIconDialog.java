/*
 * A themed dialog that renders its HTML text into tv_content when first created. It forwards each
 * button press to the listener together with the dialog itself: true for confirm, false for
 * cancel. The listener must not be null, because both buttons call it without a check.
 */
package com.dt.h5toolbox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.dt.h5toolbox.R;

/** Offers a desktop shortcut with the given HTML text; the listener hears which button was pressed. */
public class CreateIconDialog extends Dialog {

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    private final String content;
    private final OnCloseListener listener;

    public CreateIconDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since the lookups below read views from it; fromHtml turns
        // the tags in content into styled text.
        setContentView(R.layout.h5b_create_icon_dialog);
        ((TextView) findViewById(R.id.tv_content)).setText(Html.fromHtml(content));
        findViewById(R.id.btn_confirm).setOnClickListener(v -> listener.onClick(this, true));
        // Declining closes the offer here; confirming leaves closing to the listener.
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            listener.onClick(this, false);
            dismiss();
        });
    }
}
