/*
 * Plays a list of audio items fetched as JSON, with the section picked by the static content flag:
 * 0 for podcasts, anything else for worship. onCreate runs one server check at once, and while the
 * screen is resumed the check repeats every 2 seconds. The first successful response fills three
 * parallel lists: the adapter rows, the audio links and the titles. Picking an item, or pressing
 * next or prev, resolves the link to a download URL, resets the shared player and prepares it
 * asynchronously. onPrepared starts playback and a 100 ms progress loop, and onDestroy stops both
 * loops and releases the player.
 */
package com.galsavo.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity implements
        MediaPlayer.OnPreparedListener {

    /**
     * Set before this activity starts. It picks both the title string and the JSON section that is
     * read. Being static, it is shared by every instance and keeps the last value set.
     */
    @SuppressLint("StaticFieldLeak")
    static int setActivityContent;
    @SuppressLint("StaticFieldLeak")
    TextView activityTextTitle, CurrentSpeechLength, SpeechLength,
            textViewSpeechTitle;
    @SuppressLint("StaticFieldLeak")
    ImageView imageViewLoader, imageViewPlayer, imageViewNext, imageViewPrev,
            imageViewForward, imageViewBackward, imageViewWiFi;

    @SuppressLint("StaticFieldLeak")
    SeekBar seekBar;
    MediaPlayer mediaPlayer;

    /**
     * Stays true until the first successful response. It stops the 2-second checks from appending
     * the same entries to the lists again.
     */
    boolean loadOnce = true;

    /**
     * A drawable id, stored as a string under "Image" in each row. SimpleAdapter binds it to the
     * row's image view.
     */
    int img = R.drawable.ic_music;
    /**
     * The status shown when the wifi icon is tapped. The click handler uses an error toast when it
     * contains "Disconnected" and an info toast otherwise.
     */
    String serverLink = "https://radio-data.example/data/.json", mess = "Connected";
    /**
     * One row map per entry, in the same order as the two lists below. Index i in all three refers
     * to the same entry.
     */
    List<HashMap<String, String>> aList = new ArrayList<>();
    List<String> SpeechFileLinkList = new ArrayList<>(), SpeechTitleList = new ArrayList<>();

    /**
     * Index into the parallel lists of the item last picked. It starts at 0, and the prev and next
     * checks keep it within 0..size-1.
     */
    int currentPlaying;

    /**
     * handler drives the connectivity loop and mediaHandler drives the progress loop. Keeping them
     * separate lets each loop be removed without touching the other.
     */
    Handler handler = new Handler(), mediaHandler = new Handler();
    /**
     * Runs every 100 ms while playback is active and updates the position text and seek bar. A
     * player that is not playing is taken as finished and advances through the next button. On the
     * last item the play icon is restored instead, and the loop ends.
     */
    Runnable mediaRun = new Runnable() {
        @Override
        public void run() {
            // While the player is null or reports no positive duration, the update is skipped but
            // the loop keeps rescheduling.
            if (mediaPlayer != null && mediaPlayer.getDuration() > 0) {
                int currentDuration = mediaPlayer.getCurrentPosition();
                // For example, 125000 ms gives toMinutes = 2 and toSeconds = 125, so 125 - 120 = 5
                // and the text is "2:05".
                String time = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentDuration), TimeUnit.MILLISECONDS.toSeconds(currentDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentDuration)));
                CurrentSpeechLength.setText(time);
                // The seek bar's max is set to the duration in onPrepared, so progress is in
                // milliseconds.
                seekBar.setProgress(currentDuration);
                if (!mediaPlayer.isPlaying())
                    imageViewNext.performClick();
                if(SpeechTitleList.get(SpeechTitleList.size()-1) == textViewSpeechTitle.getText()) {
                    if (!mediaPlayer.isPlaying()) {
                        imageViewPlayer.setImageResource(R.drawable.ic_play);
                        mediaHandler.removeCallbacks(mediaRun);
                        return;
                    }
                }
            }
            // The loop reposts itself every 100 ms until one of the removeCallbacks calls stops
            // it.
            mediaHandler.postDelayed(this, 100);
        }
    };

    /**
     * 0 shows the podcast title; any other value shows the worship title.
     */
    private void setTitleText(int setActivityContent) {
        if (setActivityContent == 0)
            activityTextTitle.setText(getResources().getText(R.string.podcast));
        else activityTextTitle.setText(getResources().getText(R.string.worship));
    }

    /**
     * Reposts itself every 2000 ms. onResume starts it, and onPause and onDestroy remove it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkIfConnected();
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * With no active network, it sets the not-connected icon and message without making a request.
     * Wi-Fi and mobile networks go on to a real request to the server. Other network types, or a
     * null manager, leave the current state unchanged.
     */
    private void checkIfConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr == null)
            return;

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo == null) {
            imageViewWiFi.setImageResource(R.drawable.ic_not_connected);
            mess = "Disconnected to network";
        } else {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                checkInternet();
            else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                checkInternet();
        }
    }

    /**
     * Creates a new client on each call, with a 1.5 s connect timeout. Success marks the state
     * connected and, only the first time, builds the list. Failure marks it disconnected.
     */
    private void checkInternet() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(1500);
        client.get(serverLink, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                imageViewWiFi.setImageResource(R.drawable.ic_wifi);
                mess = "Connected";
                // The flag is cleared before parsing, so a response that fails to parse is not
                // parsed again on later checks.
                if (loadOnce) {
                    loadOnce = false;
                    try {
                        HashMap<String, String> map;
                        // opt1 names the field shown as each row's byline: "speaker" for podcasts,
                        // or "artist" once it is swapped below.
                        String opt1 = "speaker", opt2 = "artist";
                        String res = new String(responseBody, "UTF-8");
                        JSONObject object = new JSONObject(res.trim());
                        //fetch json data
                        JSONObject obj;
                        // The top-level object holds a "podcast" and a "worship" section. Each
                        // maps keys to entries that carry a title, a date, a link and the byline
                        // field. A missing section or field throws into the catch, and in that
                        // case no adapter is set.
                        if (setActivityContent == 0) {
                            obj = object.getJSONObject("podcast");
                        } else {
                            obj = object.getJSONObject("worship");
                            opt1 = opt2;
                        }

                        // Entries are added in the order names() returns them. Each one takes the
                        // same index in aList, the link list and the title list.
                        for (int i = 0; i < obj.names().length(); i++) {
                            JSONObject d = obj.getJSONObject(obj.names().getString(i));
                            map = new HashMap<>();
                            map.put("SpeechTitle", d.get("title").toString());
                            map.put("DateUploaded", d.get("date").toString());
                            map.put(opt1, d.get(opt1).toString());
                            map.put("Image", Integer.toString(img));
                            if (setActivityContent == 0)
                                map.put("DescLabel", "By:");
                            else map.put("DescLabel", "Artist:");
                            aList.add(map);

                            SpeechFileLinkList.add(d.get("link").toString());
                            SpeechTitleList.add(d.get("title").toString());
                        }
                        // Keys used in Hashmap
                        String[] from = {"Image", "SpeechTitle", "DescLabel", opt1, "DateUploaded"};
                        // Ids of views in podcast_layout
                        int[] to = {R.id.listview_image, R.id.listview_item_title, R.id.speaker_label, R.id.speaker_data, R.id.date_data};
                        // Instantiating an adapter to store each items
                        // R.layout.podcast_layout defines the layout of each item
                        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.podcast_layout, from, to);
                        // Getting a reference to listview of activity_main2.xml layout file
                        ListView listView = findViewById(R.id.data_list);
                        // Setting the adapter to the listView
                        listView.setAdapter(adapter);
                        // The position from the list view indexes the link and title lists
                        // directly, because the adapter was built from aList in the same order.
                        // The play icon stays until onPrepared switches it to pause.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                currentPlaying = position;
                                imageViewPlayer.setImageResource(R.drawable.ic_play);
                                fetchAudioUrlFromFireBase(SpeechFileLinkList.get(currentPlaying));
                                textViewSpeechTitle.setText(SpeechTitleList.get(currentPlaying));
                            }
                        });
                    } catch (Exception e) {
                        // Parse errors are only logged.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                imageViewWiFi.setImageResource(R.drawable.ic_no_wifi);
                mess = "Disconnected";

            }
        });
    }

    /**
     * Hides or shows all the player controls together. They are swapped with the loader animation
     * while a track prepares.
     */
    private void loadSongAnimation(int visibility) {
        imageViewForward.setVisibility(visibility);
        imageViewBackward.setVisibility(visibility);
        textViewSpeechTitle.setVisibility(visibility);
        imageViewPrev.setVisibility(visibility);
        imageViewPlayer.setVisibility(visibility);
        imageViewNext.setVisibility(visibility);
        SpeechLength.setVisibility(visibility);
        CurrentSpeechLength.setVisibility(visibility);
        seekBar.setVisibility(visibility);
    }

    /**
     * Takes a storage reference URL from the link list. The old playback state is cleared before
     * the download link is requested.
     */
    private void fetchAudioUrlFromFireBase(String s) {
        loadSongAnimation(View.INVISIBLE);
        imageViewLoader.setVisibility(View.VISIBLE);
        // The progress loop is stopped before reset, so it does not query the player or advance
        // tracks while the new item loads.
        mediaHandler.removeCallbacks(mediaRun);
        // reset puts the player back to idle, which setDataSource needs before a new source can be
        // set.
        mediaPlayer.reset();
        SpeechLength.setText(getResources().getText(R.string.default_duration));
        CurrentSpeechLength.setText(getResources().getText(R.string.default_duration));
        seekBar.setProgress(0);
        imageViewPlayer.setImageResource(R.drawable.ic_play);

        // The download link is resolved asynchronously. On success the source is set and
        // prepareAsync hands off to onPrepared. On failure the error is only logged and the loader
        // stays visible.
        FirebaseStorage.getInstance().getReferenceFromUrl(s).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        try {
                            // A link resolved for an earlier pick is dropped: the player is no
                            // longer idle for it, and the last pick is what plays.
                            if (!s.equals(SpeechFileLinkList.get(currentPlaying)))
                                return;
                            String absoluteUrl = downloadUrl.toString();
                            mediaPlayer.setDataSource(absoluteUrl);
                            mediaPlayer.setOnPreparedListener(Main2Activity.this);
                            mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        imageViewPlayer.setImageResource(R.drawable.ic_pause);
        // Minutes are not capped at 60. For example, 3725000 ms gives 62 minutes and 3725 - 3720 =
        // 5 seconds, so the text is "62:05".
        String time = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getDuration()),
                TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getDuration()) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getDuration())));
        SpeechLength.setText(time);

        imageViewLoader.setVisibility(View.INVISIBLE);
        loadSongAnimation(View.VISIBLE);
        // The max is in milliseconds, matching the position that mediaRun writes as progress.
        seekBar.setMax(mediaPlayer.getDuration());
        mediaHandler.postDelayed(mediaRun, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        //initialize all view
        imageViewWiFi = findViewById(R.id.wifi);
        imageViewPlayer = findViewById(R.id.toggle_play);
        imageViewNext = findViewById(R.id.next);
        imageViewPrev = findViewById(R.id.prev);
        imageViewForward = findViewById(R.id.forward);
        imageViewBackward = findViewById(R.id.backward);
        seekBar = findViewById(R.id.music_seeker);
        CurrentSpeechLength = findViewById(R.id.current);
        SpeechLength = findViewById(R.id.duration);
        textViewSpeechTitle = findViewById(R.id.text_title);
        activityTextTitle = findViewById(R.id.title_label);

        imageViewLoader = findViewById(R.id.img_loader);
        Glide.with(this)
                .load(R.drawable.loader3)
                .into(imageViewLoader);
        // The loader animation is loaded now but stays hidden until a track starts loading.
        imageViewLoader.setVisibility(View.INVISIBLE);

        //media player
        mediaPlayer = new MediaPlayer();
        // Routes playback to the music audio stream.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        //setOnClickListener
        setClickListener(imageViewWiFi);
        setClickListener(imageViewNext);
        setClickListener(imageViewPrev);
        setClickListener(imageViewPlayer);
        setClickListener(imageViewForward);
        setClickListener(imageViewBackward);

        setTitleText(setActivityContent);

        // This first check runs immediately. The periodic check starts only in onResume and first
        // fires after 2 s.
        checkInternet();
    }

    private void setClickListener(ImageView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.wifi:
                        if (mess.contains("Disconnected"))
                            Toasty.error(Main2Activity.this, mess, Toast.LENGTH_SHORT, true).show();
                        else Toasty.info(Main2Activity.this, mess, Toast.LENGTH_SHORT, true).show();
                        break;
                    case R.id.prev:
                        // On the first item nothing happens.
                        if (currentPlaying > 0) {
                            currentPlaying -= 1;
                            fetchAudioUrlFromFireBase(SpeechFileLinkList.get(currentPlaying));
                            textViewSpeechTitle.setText(SpeechTitleList.get(currentPlaying));
                        }
                        break;
                    case R.id.next:
                        // On the last item, or with no list, nothing happens.
                        if (currentPlaying < (SpeechFileLinkList.size() - 1)) {
                            currentPlaying += 1;
                            fetchAudioUrlFromFireBase(SpeechFileLinkList.get(currentPlaying));
                            textViewSpeechTitle.setText(SpeechTitleList.get(currentPlaying));
                        }
                        break;
                    case R.id.forward:
                        // Seeking only happens while playing. The progress loop is removed before
                        // it is posted again, so only one copy runs. For example, at 58000 of
                        // 60000 ms the target 63000 is past the end, so it seeks to 60000.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaHandler.removeCallbacks(mediaRun);
                            int currentDuration = mediaPlayer.getCurrentPosition() + 5000;
                            if (currentDuration <= mediaPlayer.getDuration())
                                mediaPlayer.seekTo(currentDuration);
                            else mediaPlayer.seekTo(mediaPlayer.getDuration());
                            mediaPlayer.start();
                            mediaHandler.postDelayed(mediaRun, 100);
                        }
                        break;
                    case R.id.backward:
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaHandler.removeCallbacks(mediaRun);
                            // For example, at 3000 ms the target -2000 is below zero, so it seeks
                            // to 0.
                            int currentDuration = mediaPlayer.getCurrentPosition() - 5000;
                            if (currentDuration >= 0)
                                mediaPlayer.seekTo(currentDuration);
                            else mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                            mediaHandler.postDelayed(mediaRun, 100);
                        }
                        break;
                    case R.id.toggle_play:
                        // While the title still shows the placeholder, no item has been picked, so
                        // a toast asks for one instead of toggling playback.
                        if (!textViewSpeechTitle.getText().equals("Select to play")) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                mediaHandler.removeCallbacks(mediaRun);
                                imageViewPlayer.setImageResource(R.drawable.ic_play);
                            } else {
                                imageViewPlayer.setImageResource(R.drawable.ic_pause);
                                mediaPlayer.start();
                                mediaHandler.postDelayed(mediaRun, 100);
                            }
                        } else {
                            // A "Podcast" title gets the speech prompt; any other title gets the
                            // worship prompt.
                            if (activityTextTitle.getText().toString().equals("Podcast"))
                                Toasty.info(Main2Activity.this, getResources().getString(R.string.select_speech), Toast.LENGTH_SHORT, true).show();
                            else
                                Toasty.info(Main2Activity.this, getResources().getString(R.string.select_worship), Toast.LENGTH_SHORT, true).show();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes this screen and returns to the previous one in the back stack.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable); //stop handler when activity not visible
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first periodic check fires 2 s after resuming.
        handler.postDelayed(runnable, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop is removed before the player is released, so it never queries a released
        // player. Nulling the field also makes any stray run skip its update.
        mediaHandler.removeCallbacks(mediaRun); //stop the progress loop
        mediaPlayer.release();
        mediaPlayer = null;
        handler.removeCallbacks(runnable); //stop handler when activity is destroyed
    }

}
