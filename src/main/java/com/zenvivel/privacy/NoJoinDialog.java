/*
 * Builds and immediately shows a second confirmation dialog that an outside touch cannot close.
 * Its agree button dismisses it and reports onAgree. Its refuse button dismisses it, reports
 * onDisagree, logs an event and ends the process. The callback may be attached after construction
 * because it is read only when a button is clicked.
 */
package com.zenvivel.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvivel.procommon.R;
import com.zenvivel.umlibrary.EventReporter;

public class NoJoinDialog {
    private AlertDialog dialog = null;
    /**
     * Null until setCallback is called; both click handlers check it, so with no callback a click
     * only dismisses.
     */
    private NoJoinDialogCallback callback = null;

    public interface NoJoinDialogCallback {
        void onAgree();
        void onDisagree();
    }

    public void setCallback(NoJoinDialogCallback callback) {
        this.callback = callback;
    }

    public NoJoinDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.no_join_dialog, null, false);
        TextView okTextView = dialogView.findViewById(R.id.user_privacy_ok);
        TextView noneTextView = dialogView.findViewById(R.id.user_privacy_none);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (callback != null) {
                    callback.onAgree();
                }
            }
        });
        noneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (callback != null) {
                    callback.onDisagree();
                }
                // Runs after the callback, so a callback sees onDisagree before the event is
                // tracked and the process is stopped.
                EventReporter.INSTANCE.trackEvent(context, "disagree_again_click");
                EventReporter.INSTANCE.killProcess(context.getApplicationContext());
                // refused twice: terminate the app
                System.exit(0);
            }
        });
        dialog = builder.setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        // Shown from the constructor itself, so creating the object displays it and there is no
        // separate show step.
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Cleared so that a second dismiss, or one after the dialog is already hidden, does
            // nothing.
            dialog = null;
        }
    }
}
