/*
 * Stand-in for the Adjust attribution SDK's listener (see Adjust). The stand-in never attributes.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
