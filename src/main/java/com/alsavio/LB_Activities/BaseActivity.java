/*
 * AppCompatActivity base whose onCreate calls ViewUtils.lockOrientation and setSecureWindow right
 * after super.onCreate, so subclasses that call super.onCreate get both first.
 */
package com.alsavio.LB_Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.util.ViewUtils;

@SuppressLint("Registered")
public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.INSTANCE.lockOrientation(this);
        ViewUtils.INSTANCE.setSecureWindow(this);
    }
}
