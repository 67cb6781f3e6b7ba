/*
 * Stand-in for the Bungee transition library, which no registry here serves: zoom is the one call
 * that the app makes, an activity transition made of the framework's own fade animations.
 */
package spencerstudios.com.bungeelib;

import android.app.Activity;
import android.content.Context;

public class Bungee {

    public static void zoom(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
