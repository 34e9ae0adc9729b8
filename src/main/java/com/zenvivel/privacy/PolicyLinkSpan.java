/*
 * Clickable text span that opens AgreementActivity when built with userAgreement true and
 * PrivacyPolicyActivity otherwise, and draws its text blue and underlined.
 */
package com.zenvivel.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class PolicyLinkSpan extends ClickableSpan {
    private Context context;
    boolean userAgreement = false;

    public PolicyLinkSpan(Context context, boolean userAgreement) {
        this.context = context;
        this.userAgreement = userAgreement;
    }

    @Override
    public void onClick(View v) {
        if (userAgreement) {
            context.startActivity(new Intent(context, AgreementActivity.class));
        } else {
            context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call applies the default link styling first, and the colour and underline set
        // after it override that styling.
        super.updateDrawState(ds);
        ds.setColor(Color.BLUE);
        ds.setUnderlineText(true);
    }
}
