// Stand-in for the GDT (Tencent) splash ad SDK entry point, which can't be had here. getInstance()
// finds a plain implementation: it shows a placeholder in the container, reports loaded and
// presented, a tap on it is the ad's click, and it is dismissed after StandInAd.SHOW_MS; while
// the static switch `fail` is set, a load fails instead.
package api.txSplash;

import android.view.ViewGroup;

public abstract class Splash_API_TX {
    /** Set by a test: loads fail while true. */
    public static boolean fail;

    private static final Splash_API_TX INSTANCE = new StandIn();

    public static Splash_API_TX getInstance() {
        return INSTANCE;
    }

    public abstract void SplashTx(ViewGroup container, String posId, SplashListener listener);

    public interface SplashListener {
        void onLoaded();

        void onPresent();

        void onClick();

        void onDismissed();

        void onFailed(String code, String msg);
    }

    private static class StandIn extends Splash_API_TX {
        @Override
        public void SplashTx(ViewGroup container, String posId, SplashListener listener) {
            if (fail) {
                StandInAd.main().post(() -> listener.onFailed("5004", "no ad"));
                return;
            }
            container.removeAllViews();
            container.addView(StandInAd.placeholder(container.getContext(), "GDT", v -> listener.onClick()));
            StandInAd.main().post(() -> {
                listener.onLoaded();
                listener.onPresent();
            });
            StandInAd.main().postDelayed(listener::onDismissed, StandInAd.SHOW_MS);
        }
    }
}
