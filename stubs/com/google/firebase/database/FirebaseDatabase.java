package com.google.firebase.database;

import a5.Snapshot;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import s4.OperationPath;
import t4.Operation;

/**
 * Stand-in for the unserved firebase-database library: the database of the default FirebaseApp.
 * Its "server" is a JSON file in the app's files dir, so values last between runs; reads and
 * writes use that file. It is online from its first use until goOffline(); while offline, get()
 * fails and writes wait for goOnline(). Tasks complete and listeners are called on the main thread.
 */
public class FirebaseDatabase {
    private static final OperationPath CONNECTED = new OperationPath(".info/connected");
    private static FirebaseDatabase instance;
    private final FirebaseApp app;
    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<ValueEventListener> connectedListeners = new ArrayList<>();
    private final ArrayList<Runnable> pendingWrites = new ArrayList<>();
    private boolean inUse = false;
    private boolean online = false;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        this.file = new File(app.getApplicationContext().getFilesDir(), "firebase_database.json");
    }

    /**
     * One instance for each default FirebaseApp; throws IllegalStateException when none was
     * initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public synchronized DatabaseReference getReference(String path) {
        ensureInUse();
        return new DatabaseReference(this, new OperationPath(path));
    }

    public synchronized void goOnline() {
        ensureInUse();
        setOnline(true);
    }

    public synchronized void goOffline() {
        ensureInUse();
        setOnline(false);
    }

    /**
     * The stand-in keeps no local cache either way; like the real one, it refuses the change once
     * the instance is in use.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (this.inUse) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    private void ensureInUse() {
        if (!this.inUse) {
            this.inUse = true;
            // Online at once here, while firebase-database reports .info/connected as false until
            // its connection to the server is made.
            this.online = true;
        }
    }

    private void setOnline(boolean online) {
        if (this.online == online) {
            return;
        }
        this.online = online;
        for (ValueEventListener listener : this.connectedListeners) {
            postConnected(listener, online);
        }
        if (online) {
            for (Runnable write : this.pendingWrites) {
                this.mainHandler.post(write);
            }
            this.pendingWrites.clear();
        }
    }

    private void postConnected(final ValueEventListener listener, final boolean connected) {
        this.mainHandler.post(() -> listener.onDataChange(new DataSnapshot(Snapshot.fromValue(connected))));
    }

    synchronized void addValueEventListener(OperationPath path, ValueEventListener listener) {
        // Any other path throws here, while firebase-database lets a listener watch any location.
        if (!path.equals(CONNECTED)) {
            throw new UnsupportedOperationException("The stand-in database reports .info/connected only, not " + path);
        }
        this.connectedListeners.add(listener);
        postConnected(listener, this.online);
    }

    synchronized Task<DataSnapshot> get(final OperationPath path) {
        final TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        final boolean online = this.online;
        this.mainHandler.post(() -> {
            // Always fails while offline, while firebase-database answers from its local cache
            // when that holds the value and fails only without it.
            if (!online) {
                source.setException(new Exception("Client is offline"));
                return;
            }
            try {
                source.setResult(new DataSnapshot(read().getChild(path)));
            } catch (IOException | JSONException | DatabaseException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    synchronized Task<Void> write(final Operation operation) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Runnable write = () -> {
            try {
                save(read().apply(operation));
                source.setResult(null);
            } catch (IOException | JSONException | DatabaseException e) {
                source.setException(e);
            }
        };
        if (this.online) {
            this.mainHandler.post(write);
        } else {
            this.pendingWrites.add(write);
        }
        return source.getTask();
    }

    private Snapshot read() throws IOException, JSONException {
        if (!this.file.exists()) {
            return Snapshot.EMPTY;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(this.file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        return Snapshot.fromValue(new JSONTokener(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).nextValue());
    }

    private void save(Snapshot root) throws IOException {
        Object json = JSONObject.wrap(root.getValue());
        String text = json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        try (OutputStream out = new FileOutputStream(this.file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
