// Stand-in for DiscreteScrollView's ScaleTransformer (com.yarolegovich:discrete-scrollview, served
// only by JCenter): the centred item has the maximal scale; it falls to the minimal scale one item
// away from the centre.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {

    private float maxScale = 1f;
    private float minScale = 0.8f;
    private Pivot.X pivotX = Pivot.X.CENTER;
    private Pivot.Y pivotY = Pivot.Y.BOTTOM;

    /**
     * @param position the item's distance from the centre in item widths: 0 is centred, negative
     *                 is left of it
     */
    public void transformItem(View item, float position) {
        pivotX.setOn(item);
        pivotY.setOn(item);
        float closeness = 1f - Math.min(1f, Math.abs(position));
        float scale = minScale + (maxScale - minScale) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {

        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setPivotX(Pivot.X pivotX) {
            transformer.pivotX = pivotX;
            return this;
        }

        public Builder setPivotY(Pivot.Y pivotY) {
            transformer.pivotY = pivotY;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
