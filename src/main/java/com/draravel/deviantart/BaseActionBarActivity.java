package com.draravel.deviantart;

import android.support.v7.app.AppCompatActivity;

/**
 * The support library's action bar activity, the root of every screen with an action bar.
 */
public abstract class BaseActionBarActivity extends AppCompatActivity {
}
