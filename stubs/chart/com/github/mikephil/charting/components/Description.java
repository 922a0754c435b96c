// Stand-in for the chart library (MPAndroidChart 3.x). A chart is a renderer and is not rebuilt:
// this keeps what it is given, under the library's names, and draws nothing.
package com.github.mikephil.charting.components;

/** The text shown in a corner of the chart. */
public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
