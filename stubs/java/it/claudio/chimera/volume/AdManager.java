package it.claudio.chimera.volume;

import android.app.Activity;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever shown, so every exit goes ahead.
 */
public class AdManager {
    private Activity activity;

    public void setup(Activity activity, int bannerUnitId, int adSpaceId, int interstitialUnitId) {
        this.activity = activity;
    }

    public boolean onExit() {
        return true;
    }

    public boolean onHome() {
        return true;
    }

    /**
     * With no closing ad to show, the back key finishes the activity at once.
     */
    public boolean onBackKey() {
        activity.finish();
        return true;
    }

    public boolean shouldFinish() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
