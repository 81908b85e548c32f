/*
 * Opens the player dialog from the main thread for a link handed over by PlayerBridge, using the
 * home fragment's context.
 */
package app.tasks;

import app.home.PlayerBridge;
import app.player.PlayerLauncher;

/**
 * Posted by PlayerBridge to the main thread; kind 6 is the only kind.
 */
public final class PlayerDialogTask implements Runnable {

    public final int kind;
    public final PlayerBridge bridge;
    public final String url;
    public final String title;

    public PlayerDialogTask(PlayerBridge bridge, String url, String title, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.url = url;
        this.title = title;
    }

    @Override
    public final void run() {
        // Any kind other than 6 does nothing, and requireContext throws if the home fragment is no
        // longer attached.
        switch (this.kind) {
            // Kind 6 opens the player dialog for the link the page handed over.
            case 6:
                PlayerLauncher.open(this.bridge.home.requireContext(), this.url, this.title);
                break;
        }
    }
}
