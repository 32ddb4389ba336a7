package com.selbeno.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: onCreate sets the screen's layout, then calls initComponents,
 * prepareViews and setActionListeners, in that order.
 */
public abstract class CoreMaster extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutID());
        initComponents();
        prepareViews();
        setActionListeners();
    }

    public abstract int getLayoutID();

    /**
     * The layout shown in the side drawer, or 0 for a screen without one.
     */
    public abstract int getDrawerLayoutID();

    public abstract void initComponents();

    public abstract void prepareViews();

    public abstract void setActionListeners();
}
