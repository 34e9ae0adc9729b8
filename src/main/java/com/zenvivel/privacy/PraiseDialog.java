/*
 * Rating prompt dialog. The constructor inflates the layout and wires the checkbox, rate, complain
 * and close controls, and show creates and displays the window and logs that it appeared. Every
 * control reports through PraiseDialogListener, and the button and close handlers dismiss the
 * window first. dismiss does nothing until show has run.
 */
package com.zenvivel.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivel.procommon.R;
import com.zenvivel.umlibrary.EventReporter;

public class PraiseDialog {
    private View dialogView;
    private AlertDialog.Builder builder;
    private AlertDialog dialog = null;

    /**
     * listener is called without a null check from every handler, so it must not be null.
     */
    public PraiseDialog(final Context context, final PraiseDialogListener listener) {
        builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        dialogView = LayoutInflater.from(context).inflate(R.layout.praise_dialog, null, false);
        TextView okTextView = dialogView.findViewById(R.id.praise_ok);
        TextView noTextView = dialogView.findViewById(R.id.praise_no);
        ImageView closeIv = dialogView.findViewById(R.id.praise_close);
        CheckBox noAgain = dialogView.findViewById(R.id.understand_cb);
        noAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                EventReporter.INSTANCE.trackEvent(context, "thumbup_no_again_click");
                listener.onNoAgainChanged(checked);
            }
        });
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                EventReporter.INSTANCE.trackEvent(context, "thumbup_5stars_click");
                // The listener is told of the rating before the store page is opened, so it runs
                // even when no store app is found.
                listener.onRate();
                try {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, "\u672a\u627e\u5230\u5e94\u7528\u5546\u5e97", Toast.LENGTH_SHORT).show();
                }
            }
        });
        noTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                EventReporter.INSTANCE.trackEvent(context, "thumbup_complain_click");
                listener.onComplain();
            }
        });
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing logs no event, unlike the other controls.
                dismiss();
                listener.onClose();
            }
        });
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface PraiseDialogListener {
        void onRate();

        void onComplain();

        void onNoAgainChanged(boolean noAgain);
        void onClose();
    }

    public void show() {
        // The window is created here rather than in the constructor, so each call builds a new
        // dialog around the same inflated view.
        dialog = builder.setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        // Logged only after the window is shown, and it uses the inflated view's context because
        // the constructor's context is not stored.
        EventReporter.INSTANCE.trackEvent(dialogView.getContext(), "thumbup_pop_show");
    }
}
