// Part of the ad SDK stand-ins (Splash_API_TX/BD/TT/KS): the plain placeholder an ad shows.
package api.txSplash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class StandInAd {
    /** How long a presented stand-in ad stays before it is dismissed. */
    static final long SHOW_MS = 3000;

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** A plain coloured view naming the ad network; a tap on it is the ad's click. */
    static View placeholder(Context context, String network, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(network + " AD");
        view.setTextSize(28);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x30, 0x3F, 0x9F));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(onClick);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
