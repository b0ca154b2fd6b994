// Stand-in for DiscreteScrollView's Pivot (com.yarolegovich:discrete-scrollview, served only by
// JCenter): the point of an item that a transformation scales around.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public final class Pivot {

    private Pivot() {
    }

    public enum X {
        CENTER;

        void setOn(View view) {
            view.setPivotX(view.getWidth() / 2f);
        }
    }

    public enum Y {
        BOTTOM;

        void setOn(View view) {
            view.setPivotY(view.getHeight());
        }
    }
}
