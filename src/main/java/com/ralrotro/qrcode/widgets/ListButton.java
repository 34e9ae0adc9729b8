/*
 * A compound row view that inflates the listbutton layout into itself and exposes setters for its
 * icon image and label text.
 */
package com.ralrotro.qrcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotro.qrcode.R;

public class ListButton extends RelativeLayout {
    private ImageView imageView;
    private TextView textView;

    public ListButton(Context context) {
        this(context, null);
    }

    /**
     * Inflating with this as root adds the layout's views as children, so the lookups below can
     * find them; both setters depend on those fields being set here.
     */
    public ListButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listbutton, this);
        this.imageView = findViewById(R.id.listbutton_image);
        this.textView = findViewById(R.id.listbutton_text);
    }

    public void setImageResource(int resid) {
        this.imageView.setImageResource(resid);
    }

    /**
     * Only delegates, so the listener is attached to the row container rather than to the image or
     * text child.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }

    public void setTextViewText(String text) {
        this.textView.setText(text);
    }
}
