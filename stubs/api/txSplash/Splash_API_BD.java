// Stand-in for the Baidu splash ad SDK entry point, which can't be had here. getInstance() finds a
// plain implementation: it shows a placeholder in the container and reports it presented, a tap
// on it is the ad's click, and it is dismissed after StandInAd.SHOW_MS; while the static switch
// `fail` is set, a load fails instead.
package api.txSplash;

import android.view.ViewGroup;

public abstract class Splash_API_BD {
    /** Set by a test: loads fail while true. */
    public static boolean fail;

    private static final Splash_API_BD INSTANCE = new StandIn();

    public static Splash_API_BD getInstance() {
        return INSTANCE;
    }

    public abstract void LoadSplash(ViewGroup container, String appId, String posId, SplashListener listener);

    public interface SplashListener {
        void onPresent();

        void onFailed(String msg);

        void onClick();

        void onLpClosed();

        void onDismissed();
    }

    private static class StandIn extends Splash_API_BD {
        @Override
        public void LoadSplash(ViewGroup container, String appId, String posId, SplashListener listener) {
            if (fail) {
                StandInAd.main().post(() -> listener.onFailed("no ad"));
                return;
            }
            container.removeAllViews();
            container.addView(StandInAd.placeholder(container.getContext(), "BAIDU", v -> listener.onClick()));
            StandInAd.main().post(listener::onPresent);
            StandInAd.main().postDelayed(listener::onDismissed, StandInAd.SHOW_MS);
        }
    }
}
