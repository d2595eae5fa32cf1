/*
 * Declares one callback that receives an integer count when something completes.
 */
package com.seldalia.play68appsdk.interfaces;

public interface OnAdNumCompleteListener {
    void onComplete(int count);
}
