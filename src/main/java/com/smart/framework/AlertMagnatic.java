/*
 * Callback pair for a dialog's positive and negative button clicks.
 */
package com.smart.framework;

import android.content.DialogInterface;

public interface AlertMagnatic {
    void PositiveMethod(DialogInterface dialog, int id);
    void NegativeMethod(DialogInterface dialog, int id);
}
