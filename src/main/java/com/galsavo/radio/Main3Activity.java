/*
 * Home menu with four cards. Podcast and worship set Main2Activity's static content flag to 0 or 1
 * and then open it. The other two open Main4Activity and Main5Activity. Every start uses the
 * Bungee zoom transition, and back exits only when pressed twice within 2 seconds.
 */
package com.galsavo.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import spencerstudios.com.bungeelib.Bungee;

public class Main3Activity extends AppCompatActivity {

    CardView podcastView, worshipView, watchView, devotionView;
    /**
     * Time in milliseconds of the last back press; 0 until the first press.
     */
    long backPress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        podcastView = findViewById(R.id.podcast_holder);
        worshipView = findViewById(R.id.worship_holder);
        devotionView = findViewById(R.id.devotion_holder);
        watchView = findViewById(R.id.video_holder);

        applyClickListener(podcastView);
        applyClickListener(worshipView);
        applyClickListener(devotionView);
        applyClickListener(watchView);

    }

    private void applyClickListener(CardView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.podcast_holder:
                        // The flag is set before startActivity because Main2Activity reads it for
                        // its title and for the JSON section it loads.
                        Main2Activity.setActivityContent = 0;
                        startActivity(new Intent(getApplicationContext(),Main2Activity.class));
                        Bungee.zoom(Main3Activity.this);
                        break;
                    case R.id.worship_holder:
                        Main2Activity.setActivityContent = 1;
                        startActivity(new Intent(getApplicationContext(),Main2Activity.class));
                        Bungee.zoom(Main3Activity.this);
                        break;
                        case R.id.devotion_holder:
                            startActivity(new Intent(getApplicationContext(),Main4Activity.class));
                            Bungee.zoom(Main3Activity.this);
                            break;
                    case R.id.video_holder:
                        startActivity(new Intent(getApplicationContext(),Main5Activity.class));
                        Bungee.zoom(Main3Activity.this);
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // For example, a press at t=10000 only shows the toast, and a second press at 11500 exits
        // because 12000 > 11500. Every press, including the first, updates the stored time.
        if (backPress + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else Toasty.info(this, getResources().getString(R.string.back_messages), Toast.LENGTH_SHORT, true).show();
        backPress = System.currentTimeMillis();
    }
}
