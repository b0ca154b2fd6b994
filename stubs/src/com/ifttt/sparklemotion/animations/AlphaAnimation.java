// Stand-in for SparkleMotion's AlphaAnimation (com.ifttt:sparklemotion, served only by JCenter):
// on all pages, a view's alpha goes from the start value, while its page is shown, to the end
// value, when its page has scrolled a full page width away.
package com.ifttt.sparklemotion.animations;

import android.view.View;

import com.ifttt.sparklemotion.Page;

public class AlphaAnimation {

    private final float startAlpha;
    private final float endAlpha;

    public AlphaAnimation(Page page, float startAlpha, float endAlpha) {
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
    }

    /**
     * @param offset the position of the view's page relative to the shown page, -1 to 1
     */
    public void onAnimate(View view, float offset) {
        float fraction = Math.min(1f, Math.abs(offset));
        view.setAlpha(startAlpha + (endAlpha - startAlpha) * fraction);
    }
}
