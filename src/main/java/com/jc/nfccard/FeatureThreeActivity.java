/*
 * Adds no code to BlankActivity, so this screen behaves exactly as that class does.
 */
package com.jc.nfccard;

public class FeatureThreeActivity extends BlankActivity {
}
