/*
 * Carries a context and a message so a toast can be raised from a posted Runnable. run passes both
 * to MessageHelper.showMessage whatever kind holds.
 */
package app.common;

import android.content.Context;

import app.messages.MessageHelper;

/**
 * Posted to the main looper. Kind 1 shows message.
 */
public final class ToastRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final String message;

    public ToastRunnable(int kind, Context context, String message) {
        this.kind = kind;
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        MessageHelper.showMessage(context, message);
    }
}
