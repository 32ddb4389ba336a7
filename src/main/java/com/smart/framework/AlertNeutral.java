/*
 * Callback for a dialog's neutral button, given the dialog and id.
 */
package com.smart.framework;

import android.content.DialogInterface;

public interface AlertNeutral {
    void NeutralMathod(DialogInterface dialog, int id);
}
