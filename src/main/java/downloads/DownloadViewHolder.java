/*
 * Holds references to one download row's text views, status icon, progress bar and four action
 * buttons. DownloadAdapter.onBindViewHolder reads them on every bind to set text, colors,
 * visibility and click listeners.
 */
package downloads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

/**
 * View references for one download row.
 */
public final class DownloadViewHolder extends ViewHolder {
    public MaterialButton deleteButton;
    public MaterialButton openFileButton;
    public MaterialButton openFolderButton;
    /**
     * The adapter swaps only its icon, pause or play, and hides it for a completed row whose file
     * still exists.
     */
    public MaterialButton pauseResumeButton;
    public LinearProgressIndicator progressIndicator;
    public TextView progressView;
    public TextView sizeView;
    public ImageView statusIcon;
    public TextView statusTypeView;
    public TextView titleView;

    /**
     * The fields stay null until DownloadAdapter.onCreateViewHolder fills them after construction.
     */
    public DownloadViewHolder(View view) {
        super(view);
    }
}
