/*
 * Declares one callback that receives an integer answer when a dialog finishes.
 */
package com.prinera.safeguest;

public interface StartGPSDialogListener {
    void onFinishStartGPSDialogListener(int answer);
}
