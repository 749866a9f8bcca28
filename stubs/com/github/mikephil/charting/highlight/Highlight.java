// Stand-in for MPAndroidChart's Highlight (not served): the highlighted position of a chart.
package com.github.mikephil.charting.highlight;

public class Highlight {

    /**
     * Only x is kept; the library also keeps y and a data set index.
     */
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
