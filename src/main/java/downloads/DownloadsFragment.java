/*
 * Shows DownloadHelper's download list in a RecyclerView and turns each row's actions into helper
 * calls. onViewCreated builds the adapter on the helper's own list and makes this fragment the
 * helper's single listener. onDownloadsChanged then refreshes the whole list, and
 * onProgressChanged refreshes one row. onDestroyView gives up the listener slot and drops the
 * views, so late notices are ignored.
 */
package downloads;

import static com.my.esheeq.model.DownloadModel.STATUS_DOWNLOADING;
import static com.my.esheeq.model.DownloadModel.STATUS_PENDING;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messages.MessageHelper;
import callbacks.DownloadListener;

import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;

import java.io.File;

/**
 * The Downloads tab: lists DownloadHelper's downloads, newest first, and handles each row's
 * buttons.
 */
public class DownloadsFragment extends Fragment implements DownloadActionCallback, DownloadListener {
    public RecyclerView recyclerView;
    public DownloadAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        this.recyclerView = view.findViewById(R.id.recyclerDownloads);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DownloadHelper helper = DownloadHelper.getInstance();
        // The adapter reads the helper's live list, so a change needs only a refresh.
        this.adapter = new DownloadAdapter(helper.downloads, this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setAdapter(this.adapter);
        // The helper holds only one listener, so this replaces any earlier one.
        helper.listener = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DownloadHelper helper = DownloadHelper.getInstance();
        // The slot is cleared only if it still holds this fragment, so a listener set by a newer
        // view is kept.
        if (helper.listener == this) {
            helper.listener = null;
        }
        this.recyclerView = null;
        // With the adapter null, both refresh callbacks do nothing after the view is gone.
        this.adapter = null;
    }

    @Override
    public void onDownloadsChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDelete(DownloadModel downloadModel) {
        // Also removes the file, on the helper's executor.
        DownloadHelper.getInstance().cancelDownload(requireContext(), downloadModel);
    }

    @Override
    public void onPauseResume(DownloadModel downloadModel) {
        DownloadHelper helper = DownloadHelper.getInstance();
        // Pending or running is paused; paused, failed, or completed with its file gone is
        // resumed, which for the last two is a retry.
        if (downloadModel.getStatus() == STATUS_PENDING || downloadModel.getStatus() == STATUS_DOWNLOADING) {
            helper.pauseDownload(requireContext(), downloadModel);
        } else {
            helper.resumeDownload(requireContext(), downloadModel);
        }
    }

    @Override
    public void onOpenFile(DownloadModel downloadModel) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The manifest's FileProvider shares the file with the app that opens it.
            Uri fileUri = FileProvider.getUriForFile(requireContext(), "com.my.esheeq.fileprovider", new File(downloadModel.getFilePath()));
            intent.setDataAndType(fileUri, "video/*");
            // Without this flag, the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            MessageHelper.showMessage(requireContext(), getString(R.string.open_file_failed));
        }
    }

    @Override
    public void onOpenFolder(DownloadModel downloadModel) {
        // The folder runDownload saves into, as the system file manager names it.
        Uri folderUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + Environment.DIRECTORY_DOWNLOADS + "/esheeq");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR);
        try {
            startActivity(intent);
        } catch (Exception e) {
            MessageHelper.showMessage(requireContext(), getString(R.string.open_folder_failed));
        }
    }

    @Override
    public void onProgressChanged(DownloadModel downloadModel, int progress) {
        // indexOf compares with equals and returns -1 when the download is not listed, the same
        // value as NO_POSITION, so only a listed row is redrawn.
        int position = DownloadHelper.getInstance().downloads.indexOf(downloadModel);
        if (this.adapter != null && position != RecyclerView.NO_POSITION) {
            this.adapter.notifyItemChanged(position);
        }
    }
}
