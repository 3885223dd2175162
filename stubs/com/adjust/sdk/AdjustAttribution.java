/*
 * Stand-in for the Adjust attribution SDK's attribution (see Adjust).
 */
package com.adjust.sdk;

public class AdjustAttribution {
}
