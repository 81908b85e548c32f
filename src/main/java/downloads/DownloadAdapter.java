/*
 * Shows a list of downloads in a RecyclerView, one row per DownloadModel. onCreateViewHolder
 * inflates item_download and stores its views in a DownloadViewHolder. onBindViewHolder turns the
 * model's status into status text, size text, one accent color, a pause/resume icon and label, and
 * which buttons are visible. It then attaches fresh click listeners that hold this adapter, so a
 * click reaches the shared DownloadActionCallback through the listener field.
 */
package downloads;

import static com.my.esheeq.model.DownloadModel.STATUS_DOWNLOADING;
import static com.my.esheeq.model.DownloadModel.STATUS_PENDING;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import java.io.File;
import java.util.List;

public final class DownloadAdapter extends Adapter<ViewHolder> {
    /**
     * The list is kept as given, not copied, and getItemCount and onBindViewHolder read it
     * directly, so the caller's changes to it are what the adapter shows.
     */
    public final List<DownloadModel> items;
    /**
     * May be null: DownloadClickListener reads this field at click time and makes no call when it
     * is null.
     */
    public final DownloadActionCallback listener;

    public DownloadAdapter(List<DownloadModel> list, DownloadActionCallback downloadActionCallback) {
        this.items = list;
        this.listener = downloadActionCallback;
    }

    // Returns the color with its alpha scaled by factor; keeps a visible alpha for fully opaque-less colors.
    public static int tintWithAlpha(int color, float factor) {
        // For an opaque color, alpha 255 with factor 0.15 gives round(38.25) = 38.
        int round = Math.round(Color.alpha(color) * factor);
        // When scaling rounds to zero, for example alpha 3 with factor 0.1, the alpha falls back
        // to the factor applied to full opacity, here round(25.5) = 26, so the tint stays visible;
        // a factor of 0 still gives alpha 0.
        if (round == 0 && factor > 0.0f) {
            round = Math.round(factor * 255.0f);
        }
        // Only the alpha changes; red, green and blue come through unchanged.
        return Color.argb(round, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(ViewHolder itemHolder, int position) {
        int color;
        String statusText;
        int showOpenFile;
        String sizeText;
        int showOpenFolder;
        // The cast holds because onCreateViewHolder only ever creates DownloadViewHolder
        // instances.
        DownloadViewHolder downloadViewHolder = (DownloadViewHolder) itemHolder;
        DownloadModel downloadModel = this.items.get(position);
        View view = downloadViewHolder.itemView;
        TextView statusTypeView = downloadViewHolder.statusTypeView;
        MaterialButton deleteButton = downloadViewHolder.deleteButton;
        MaterialButton openFolderButton = downloadViewHolder.openFolderButton;
        MaterialButton openFileButton = downloadViewHolder.openFileButton;
        MaterialButton pauseResumeButton = downloadViewHolder.pauseResumeButton;
        Context context = view.getContext();
        // Pause/resume starts out visible; only the completed branch with an existing file hides
        // it.
        boolean showPauseResume = true;
        downloadViewHolder.titleView.setText(downloadModel.getTitle());
        int progress = downloadModel.getProgress();
        TextView progressView = downloadViewHolder.progressView;
        // Text and bar take the model's progress before the status is checked; the completed
        // branch overrides both with 100.
        progressView.setText(progress + "%");
        LinearProgressIndicator progressIndicator = downloadViewHolder.progressIndicator;
        progressIndicator.setProgress(progress);
        // These are the defaults for the pause label and icon; the paused, failed and missing-file
        // branches replace them with resume or retry and a play icon, while pending and unknown
        // statuses keep them.
        String actionText = context.getString(R.string.action_pause);
        int iconRes = R.drawable.baseline_pause_24;
        int status = downloadModel.getStatus();
        // The chain tests STATUS_PENDING, STATUS_DOWNLOADING, then 2 (completed strings), 3
        // (failed strings) and 4 (paused strings); any other value falls into the first inner
        // branch.
        if (status != STATUS_PENDING) {
            if (status != STATUS_DOWNLOADING) {
                if (status != 2) {
                    if (status != 3) {
                        if (status != 4) {
                            // Unknown status: empty status and size text, yellow, open buttons
                            // hidden, pause/resume shown with the pause label.
                            statusText = "";
                            sizeText = statusText;
                            color = Color.YELLOW;
                            showPauseResume = true;
                            showOpenFile = 0;
                            showOpenFolder = 0;
                        } else {
                            statusText = context.getString(R.string.status_paused);
                            sizeText = downloadModel.getDownloadedSize() + " / " + downloadModel.getTotalSize();
                            color = Color.parseColor("#00BCD4");
                            // A paused row offers resume with a play icon instead of pause.
                            actionText = context.getString(R.string.action_resume);
                            iconRes = R.drawable.baseline_play_arrow_24;
                            showOpenFile = 0;
                            showOpenFolder = 0;
                        }
                    } else {
                        statusText = context.getString(R.string.status_failed);
                        sizeText = context.getString(R.string.status_error);
                        color = Color.parseColor("#FF1744");
                        actionText = context.getString(R.string.action_retry);
                        showOpenFile = 0;
                        showOpenFolder = 0;
                        iconRes = R.drawable.baseline_play_arrow_24;
                    }
                } else {
                    // Completion alone is not enough: the file must still exist at filePath, so
                    // this disk check runs on every bind of a completed row.
                    String filePath = downloadModel.getFilePath();
                    boolean fileExists = filePath != null && new File(filePath).exists();
                    if (fileExists) {
                        statusText = context.getString(R.string.status_completed);
                        sizeText = context.getString(R.string.status_size_prefix, downloadModel.getTotalSize());
                        color = Color.parseColor("#00E676");
                        // The bar and label are forced to 100 whatever progress the model holds.
                        progressIndicator.setProgress(100);
                        progressView.setText("100%");
                        showOpenFolder = 1;
                        showOpenFile = 1;
                        // This is the only branch that shows the open-file and open-folder buttons
                        // and hides pause/resume.
                        showPauseResume = false;
                    } else {
                        statusText = context.getString(R.string.status_file_missing);
                        sizeText = context.getString(R.string.status_file_deleted);
                        color = Color.parseColor("#FF5252");
                        actionText = context.getString(R.string.action_retry);
                        showOpenFolder = 0;
                        showOpenFile = 0;
                        showPauseResume = true;
                        iconRes = R.drawable.baseline_play_arrow_24;
                    }
                }
            } else {
                statusText = context.getString(R.string.status_downloading);
                // If either size is still null, a starting message replaces the "downloaded /
                // total" text.
                if (downloadModel.getDownloadedSize() == null || downloadModel.getTotalSize() == null) {
                    sizeText = context.getString(R.string.status_starting);
                } else {
                    sizeText = downloadModel.getDownloadedSize() + " / " + downloadModel.getTotalSize();
                }
                color = Color.parseColor("#FFD600");
                actionText = context.getString(R.string.action_pause);
                showOpenFolder = 0;
                showOpenFile = 0;
                showPauseResume = true;
            }
        } else {
            statusText = context.getString(R.string.status_waiting);
            sizeText = context.getString(R.string.status_waiting_desc);
            color = Color.GRAY;
            showOpenFile = 0;
            showPauseResume = true;
            showOpenFolder = 0;
        }
        // Fetched for every row and passed to the pause/resume listener together with actionText,
        // which by now is the pause, resume or retry label for this status.
        String retryText = context.getString(R.string.action_retry);
        statusTypeView.setText(statusText);
        statusTypeView.setTextColor(color);
        downloadViewHolder.sizeView.setText(sizeText);
        downloadViewHolder.statusIcon.setColorFilter(color);
        progressIndicator.setIndicatorColor(color);
        // The track is the status color at 15% of its alpha, so opaque yellow gets alpha 38.
        progressIndicator.setTrackColor(tintWithAlpha(color, 0.15f));
        // Hidden buttons are GONE, so they take no space.
        pauseResumeButton.setVisibility(showPauseResume ? View.VISIBLE : View.GONE);
        // The icon and tints are set even when the button is hidden, so a recycled row never keeps
        // values from the model it showed before.
        pauseResumeButton.setIconResource(iconRes);
        pauseResumeButton.setIconTint(ColorStateList.valueOf(color));
        pauseResumeButton.setBackgroundTintList(ColorStateList.valueOf(tintWithAlpha(color, 0.1f)));
        openFileButton.setVisibility(showOpenFile != 0 ? View.VISIBLE : View.GONE);
        // The open-file, open-folder and delete buttons use fixed colors whatever the status is.
        openFileButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#00E676")));
        openFileButton.setBackgroundTintList(ColorStateList.valueOf(tintWithAlpha(Color.parseColor("#00E676"), 0.1f)));
        openFolderButton.setVisibility(showOpenFolder != 0 ? View.VISIBLE : View.GONE);
        openFolderButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#2196F3")));
        openFolderButton.setBackgroundTintList(ColorStateList.valueOf(tintWithAlpha(Color.parseColor("#2196F3"), 0.1f)));
        // Delete is the one button shown for every status.
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#FF5252")));
        deleteButton.setBackgroundTintList(ColorStateList.valueOf(tintWithAlpha(Color.parseColor("#FF5252"), 0.1f)));
        // This listener gets the holder rather than the model, with action code 2.
        deleteButton.setOnClickListener(new com.my.esheeq.utils.ActionClickListener(2, this, downloadViewHolder));
        // Codes 0 and 1 make DownloadClickListener call onOpenFile and onOpenFolder; listeners are
        // recreated on each bind, so they capture the model now in this row.
        openFileButton.setOnClickListener(new DownloadClickListener(this, downloadModel, 0));
        openFolderButton.setOnClickListener(new DownloadClickListener(this, downloadModel, 1));
        // This is the utils DownloadClickListener, not the one in this package; it gets the
        // current action label and the retry label along with the model.
        pauseResumeButton.setOnClickListener(new com.my.esheeq.utils.DownloadClickListener(this, actionText, retryText, downloadModel, 2));
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so layout params are resolved.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download, viewGroup, false);
        // Every view lookup happens once here; onBindViewHolder reads all these holder fields and
        // expects them set.
        DownloadViewHolder downloadViewHolder = new DownloadViewHolder(itemView);
        downloadViewHolder.titleView = itemView.findViewById(R.id.textTitle);
        downloadViewHolder.sizeView = itemView.findViewById(R.id.textSizeInfo);
        downloadViewHolder.progressView = itemView.findViewById(R.id.textProgress);
        downloadViewHolder.statusTypeView = itemView.findViewById(R.id.textStatusType);
        downloadViewHolder.statusIcon = itemView.findViewById(R.id.imgStatusIcon);
        downloadViewHolder.deleteButton = itemView.findViewById(R.id.btnDelete);
        downloadViewHolder.openFileButton = itemView.findViewById(R.id.btnOpenFile);
        downloadViewHolder.openFolderButton = itemView.findViewById(R.id.btnOpenFolder);
        downloadViewHolder.pauseResumeButton = itemView.findViewById(R.id.btnPauseResume);
        downloadViewHolder.progressIndicator = itemView.findViewById(R.id.progressIndicator);
        return downloadViewHolder;
    }
}
