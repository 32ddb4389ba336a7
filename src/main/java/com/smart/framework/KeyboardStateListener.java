/*
 * Callbacks for when the soft keyboard opens or closes.
 */
package com.smart.framework;

public interface KeyboardStateListener {
    void onKeyboardOpen();
    void onKeyboardClose();
}
