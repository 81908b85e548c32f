/*
 * Wraps Toast.makeText and show in one static call, always with the short duration.
 */
package app.messages;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message to the user.
 */
public final class MessageHelper {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
