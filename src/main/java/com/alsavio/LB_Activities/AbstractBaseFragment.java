/*
 * Abstract FragmentActivity base whose onCreate applies ViewUtils.lockOrientation and
 * setSecureWindow right after super.onCreate, and which requires subclasses to implement
 * setCallback for a CountryContacts.UpdateType.
 */
package com.alsavio.LB_Activities;

import android.os.Bundle;

import com.alsavio.LB_Objects.CountryContacts;

import app.util.ViewUtils;

public abstract class AbstractBaseFragment extends androidx.fragment.app.FragmentActivity {
    public abstract void setCallback(CountryContacts.UpdateType updateType);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.INSTANCE.lockOrientation(this);
        ViewUtils.INSTANCE.setSecureWindow(this);
    }
}
