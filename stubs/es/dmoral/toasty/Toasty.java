/*
 * Stand-in for the Toasty library, which no registry here serves: the two calls that the app makes,
 * each a Toast showing the message on a coloured background, red for errors and blue for
 * information. The icon flag is taken and no icon is shown.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return coloured(context, message, duration, Color.rgb(0xC6, 0x28, 0x28));
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return coloured(context, message, duration, Color.rgb(0x15, 0x65, 0xC0));
    }

    private static Toast coloured(Context context, CharSequence message, int duration, int colour) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(colour);
        view.setPadding(32, 16, 32, 16);
        toast.setView(view);
        return toast;
    }
}
