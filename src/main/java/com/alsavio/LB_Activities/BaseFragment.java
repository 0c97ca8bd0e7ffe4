/*
 * FragmentActivity counterpart of BaseActivity: onCreate runs ViewUtils.lockOrientation and
 * setSecureWindow after super.onCreate, before any subclass setup that follows its super call.
 */
package com.alsavio.LB_Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.util.ViewUtils;

@SuppressLint("Registered")
public class BaseFragment extends androidx.fragment.app.FragmentActivity {
    @Override
    protected void onCreate(  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.INSTANCE.lockOrientation(this);
        ViewUtils.INSTANCE.setSecureWindow(this);
    }
}
