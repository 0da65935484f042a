/*
 * Shows one fragment of class T per action-bar tab. The first selection creates it and adds it
 * over the activity content under the given tag. Later selections reattach it, and leaving the tab
 * detaches it, so the same instance is reused. Reselecting does nothing.
 */
package com.prinera.safeguest;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private final Activity activity;
    private final String tag;
    private final Class<T> clz;
    /**
     * Null until the first selection; afterwards the same instance is reused for as long as this
     * listener lives.
     */
    private Fragment fragment;

    public TabListener(Activity activity, String tag, Class<T> clz) {
        this.activity = activity;
        this.tag = tag;
        this.clz = clz;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, clz.getName());
            ft.add(android.R.id.content, fragment, tag);
        } else {
            ft.attach(fragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            ft.detach(fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
