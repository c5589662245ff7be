// Stand-in for MPAndroidChart (not served here): the settings chart components share. The pie
// stand-in draws neither description nor legend, so these settings are taken and not kept.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setYOffset(float yOffset) {
    }

    public void setTextSize(float textSize) {
    }
}
