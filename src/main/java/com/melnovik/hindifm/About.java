/*
 * Shows the about screen by inflating activity_about; MainScreenTest expects that layout's first
 * view to show the about_text string.
 */
package com.melnovik.hindifm;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class About extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
