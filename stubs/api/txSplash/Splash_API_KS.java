// Stand-in for the Kuaishou splash ad SDK entry point, which can't be had here. getInstance() finds
// a plain implementation: it shows a placeholder in the container, reports loaded and presented,
// a tap on it is the ad's click, and it is dismissed after StandInAd.SHOW_MS; while the static
// switch `fail` is set, a load fails instead. It has no skip or download prompt of its own.
package api.txSplash;

import android.view.ViewGroup;

public abstract class Splash_API_KS {
    /** Set by a test: loads fail while true. */
    public static boolean fail;

    private static final Splash_API_KS INSTANCE = new StandIn();

    public static Splash_API_KS getInstance() {
        return INSTANCE;
    }

    public abstract void loadSplashKS(ViewGroup container, String posId, SplashListener listener);

    public interface SplashListener {
        void onPresent();

        void onFailed(int errorCode, String msg);

        void onClick();

        void onDismissed();

        void onLoaded();

        void onSkipped();

        void onDownloadTipsDismiss();

        void onDownloadTipsShow();

        void onDownloadTipsCancel();
    }

    private static class StandIn extends Splash_API_KS {
        @Override
        public void loadSplashKS(ViewGroup container, String posId, SplashListener listener) {
            if (fail) {
                StandInAd.main().post(() -> listener.onFailed(40003, "no ad"));
                return;
            }
            container.removeAllViews();
            container.addView(StandInAd.placeholder(container.getContext(), "KS", v -> listener.onClick()));
            StandInAd.main().post(() -> {
                listener.onLoaded();
                listener.onPresent();
            });
            StandInAd.main().postDelayed(listener::onDismissed, StandInAd.SHOW_MS);
        }
    }
}
