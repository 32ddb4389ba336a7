package com.selbeno.driver;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.smart.framework.SmartApplication;

/**
 * Puts a Toolbar, used as the support action bar, above the screen's layout. When
 * getDrawerLayoutID() is not 0, that layout becomes a side drawer opened by an
 * ActionBarDrawerToggle, with Profile and Logout entries.
 */
public abstract class MasterActivity extends CoreMaster {

    private DrawerLayout drawerLayout;

    @Override
    public void setContentView(int layoutResID) {
        View root = getLayoutInflater().inflate(R.layout.master_layout, null);
        getLayoutInflater().inflate(layoutResID, root.findViewById(R.id.frameContent), true);
        super.setContentView(root);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = null;
        if (getDrawerLayoutID() != 0) {
            getLayoutInflater().inflate(getDrawerLayoutID(), findViewById(R.id.frameDrawer), true);
            toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer, R.string.drawer);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        manageAppBar(getSupportActionBar(), toolbar, toggle);
    }

    @Override
    public int getDrawerLayoutID() {
        return R.layout.drawer_layout;
    }

    /**
     * Lets a screen dress its app bar; the toggle is null on a screen without a drawer.
     */
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle toggle) {
    }

    @Override
    public void initComponents() {
    }

    @Override
    public void prepareViews() {
    }

    @Override
    public void setActionListeners() {
        if (getDrawerLayoutID() == 0) {
            return;
        }
        findViewById(R.id.txtProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                startActivity(new Intent(MasterActivity.this, ProfileActivity.class));
            }
        });
        findViewById(R.id.txtLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        });
    }

    public void setHeader(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Clears the stored session, keeping the language and the firebase id, and opens the login
     * screen as a new task.
     */
    public void doLogout() {
        SmartApplication.REF_SMART_APPLICATION.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        supportFinishAfterTransition();
    }
}
