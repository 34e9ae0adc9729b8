// Stand-in for the Toutiao (Pangle) splash ad SDK entry point, which can't be had here. getInstance()
// finds a plain implementation: it hands a full-size placeholder view to onLoaded and
// reports it shown, a tap on it is the ad's click, and its time is over after StandInAd.SHOW_MS;
// while the static switch `fail` is set, a load fails instead.
package api.txSplash;

import android.content.Context;
import android.view.View;

public abstract class Splash_API_TT {
    /** Set by a test: loads fail while true. */
    public static boolean fail;

    private static final Splash_API_TT INSTANCE = new StandIn();

    public static Splash_API_TT getInstance() {
        return INSTANCE;
    }

    /** size: the accepted image size, width and height in pixels. */
    public abstract void LoadSplash(Context context, String appId, String posId, int showMode, int downloadMode,
                                    int[] size, SplashListener listener);

    public interface SplashListener {
        void onSkip();

        void onShow(View view, int type);

        void onLoaded(View view);

        void onTimeOver();

        void onError(int code, String message);

        void onClicked(View view, int type);

        void onTimeout();
    }

    private static class StandIn extends Splash_API_TT {
        @Override
        public void LoadSplash(Context context, String appId, String posId, int showMode, int downloadMode,
                               int[] size, SplashListener listener) {
            if (fail) {
                StandInAd.main().post(() -> listener.onError(20001, "no ad"));
                return;
            }
            View ad = StandInAd.placeholder(context, "TOUTIAO", v -> listener.onClicked(v, 0));
            StandInAd.main().post(() -> {
                listener.onLoaded(ad);
                listener.onShow(ad, 0);
            });
            StandInAd.main().postDelayed(listener::onTimeOver, StandInAd.SHOW_MS);
        }
    }
}
