/*
 * Fragment hooks for giving a layout view or id and setting up views, components and listeners.
 */
package com.smart.framework;

import android.view.View;

public interface SmartFragmentHandler {

    View setLayoutView();

    int setLayoutId();

    void prepareViews(View view);

    void initComponents(View view);

    void setActionListeners(View view);

}
