package com.galsavo.radio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Devotion screen opened from the menu's devotion card; shows the activity_main4 layout.
 */
public class Main4Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
    }
}
