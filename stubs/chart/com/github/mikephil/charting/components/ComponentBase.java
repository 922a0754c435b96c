// Stand-in for the chart library (MPAndroidChart 3.x). A chart is a renderer and is not rebuilt:
// this keeps what it is given, under the library's names, and draws nothing.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Settings shared by the chart's components. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
