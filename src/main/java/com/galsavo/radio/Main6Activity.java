/*
 * Shows the activity_main6 layout and adds no behavior of its own.
 */
package com.galsavo.radio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Main6Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main6);
    }
}
