/*
 * First-run consent dialog whose message carries clickable agreement and policy links, with an
 * optional fixed-height body for extra content. Agree dismisses it and reports onAgree. Refuse
 * dismisses it, logs an event and opens NoJoinDialog, which answers through this object's
 * NoJoinDialogCallback methods; these forward to the same PrivacyDialogCallback. show must be
 * called to display the window, and neither the back key nor an outside touch closes it.
 */
package com.zenvivel.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivel.procommon.R;
import com.zenvivel.umlibrary.EventReporter;
import com.zenvivel.utils.DimensionUtil;

public class PrivacyDialog implements NoJoinDialog.NoJoinDialogCallback {
    private View dialogView;
    private AlertDialog.Builder builder;
    private AlertDialog dialog = null;
    /**
     * Read at click time by the agree button and by both forwarded second-dialog results, so a
     * null callback leaves those paths only dismissing.
     */
    private PrivacyDialogCallback callback = null;

    public PrivacyDialog(Context context) {
        buildView(context, null);
    }

    public PrivacyDialog(Context context, String content) {
        buildView(context, content);
    }

    /**
     * content selects the layout. Null hides the content view and ends the message with one
     * closing sentence. Non-null text is shown in a resized body, and a longer closing sentence is
     * appended that leads into it.
     */
    private void buildView(final Context context, String content) {
        builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        dialogView = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null, false);
        LinearLayout body = dialogView.findViewById(R.id.privacy_body);
        final TextView okTextView = dialogView.findViewById(R.id.user_privacy_ok);
        final TextView noneTextView = dialogView.findViewById(R.id.user_privacy_none);
        TextView msgTextView = dialogView.findViewById(R.id.msg);
        TextView contentTextView = dialogView.findViewById(R.id.content);
        SpannableString privacyPreMsg_SS = new SpannableString("\u6b22\u8fce\u4f7f\u7528\u672c\u4ea7\u54c1\uff0c\u672c\u4ea7\u54c1\u975e\u5e38\u91cd\u89c6\u60a8\u7684\u9690\u79c1\u548c\u4e2a\u4eba\u4fe1\u606f\u3002\u5728\u60a8\u4f7f\u7528\u672c\u4ea7\u54c1\u524d\uff0c\u8bf7\u8ba4\u771f\u9605\u8bfb");
        SpannableString agreement_SS = new SpannableString("\u300a\u7528\u6237\u534f\u8bae\u300b");
        SpannableString MID_SS = new SpannableString("\u53ca");
        SpannableString policy_SS = new SpannableString("\u300a\u9690\u79c1\u653f\u7b56\u300b");
        // only the text between the brackets is clickable
        agreement_SS.setSpan(new PolicyLinkSpan(context, true), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each bracketed title is six characters long, so the half-open range 1 to 5 covers
        // indices 1 to 4, and one range fits both titles.
        policy_SS.setSpan(new PolicyLinkSpan(context, false), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The prefix, agreement link, middle piece and policy link are appended in that order, and
        // each span keeps its place inside its own piece.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(privacyPreMsg_SS);
        spannableStringBuilder.append(agreement_SS);
        spannableStringBuilder.append(MID_SS);
        spannableStringBuilder.append(policy_SS);
        if (content != null) {
            // Gives the body a fixed height of 400 and a margin of 20 on every side, each passed
            // through DimensionUtil.toPx.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    DimensionUtil.toPx(context, 400F));
            int margin = DimensionUtil.toPx(context, 20F);
            params.setMargins(margin, margin, margin, margin);
            body.setLayoutParams(params);
            contentTextView.setText(content);
            spannableStringBuilder.append(new SpannableString("\u60a8\u63a5\u53d7\u5e76\u540c\u610f\u6761\u6b3e\u540e\u5373\u53ef\u5f00\u59cb\u4f7f\u7528\u672c\u4ea7\u54c1\u3002\u53e6\u5916\u4e3a\u4e86\u66f4\u597d\u5730\u4f7f\u7528\u4ea7\u54c1\u529f\u80fd\uff0c\u9700\u5f81\u6c42\u60a8\u7684\u5141\u8bb8\uff0c\u83b7\u5f97\u4ee5\u4e0b\u6743\u9650:"));
        } else {
            contentTextView.setVisibility(View.GONE);
            spannableStringBuilder.append(new SpannableString("\u60a8\u63a5\u53d7\u5e76\u540c\u610f\u6761\u6b3e\u540e\u5373\u53ef\u5f00\u59cb\u4f7f\u7528\u672c\u4ea7\u54c1\u3002"));
        }
        msgTextView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView would not deliver taps to the PolicyLinkSpan
        // click handlers.
        msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A white highlight hides the tint that is otherwise drawn over a tapped link.
        msgTextView.setHighlightColor(Color.WHITE);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyDialog.this.dismiss();
                if (callback != null) {
                    callback.onAgree();
                }
            }
        });
        noneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyDialog.this.dismiss();
                EventReporter.INSTANCE.trackEvent(context, "disagree_click");
                // NoJoinDialog shows itself in its constructor, and the callback is attached right
                // after, before any click can reach it.
                NoJoinDialog noJoinDialog = new NoJoinDialog(context);
                noJoinDialog.setCallback(PrivacyDialog.this);
            }
        });
    }

    public PrivacyDialog setCallback(PrivacyDialogCallback callback) {
        this.callback = callback;
        // Returns this so that a call to show can be chained onto setCallback.
        return this;
    }

    @Override
    public void onAgree() {
        // Reached when the second dialog's agree button is pressed, so the caller gets the same
        // onAgree it would get from the first dialog.
        if (callback != null) {
            callback.onAgree();
        }
    }

    @Override
    public void onDisagree() {
        // Reached from the second dialog's refuse handler just before that handler ends the
        // process.
        if (callback != null) {
            callback.onDisagree();
        }
    }

    public void show() {
        dialog = builder.setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(false);
        // Together with the line before it, this blocks both outside touches and the back key, so
        // only the two buttons close the dialog.
        dialog.setCancelable(false);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface PrivacyDialogCallback {
        void onAgree();

        void onDisagree();
    }
}
