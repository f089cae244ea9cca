/*
 * Stand-in for the Appnext ad SDK's load callback (see Appnext): never called, as no ad loads.
 */
package com.appnext.appnextsdk;

public interface OnAdLoadInterface {
    void adLoaded();
}
