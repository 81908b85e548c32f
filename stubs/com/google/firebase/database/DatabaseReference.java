package com.google.firebase.database;

import a5.Snapshot;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.TreeMap;

import s4.OperationPath;
import s4.TreeNode;
import t4.MergeOperation;
import t4.OperationSource;

/**
 * Stand-in for the unserved firebase-database library: a location that can also be written.
 */
public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, OperationPath path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.database, this.path.child(new OperationPath(path)));
    }

    /**
     * Writes each value at its key's path below this location, all in one merge. A key whose last
     * segment is ".sv" or ".value", or a key that is an ancestor of another key, fails the whole
     * update with DatabaseException before anything is written. A null value removes its path.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        TreeMap<OperationPath, Snapshot> parsedUpdate = new TreeMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            // Keys are not checked for '.', '#', '$', '[' or ']', which firebase-database rejects
            // with DatabaseException; here they become ordinary path keys.
            OperationPath path = new OperationPath(entry.getKey());
            String childKey = path.isEmpty() ? "" : path.getBack().key;
            if (childKey.equals(".sv") || childKey.equals(".value")) {
                throw new DatabaseException("Path '" + path + "' contains disallowed child name: " + childKey);
            }
            parsedUpdate.put(path, Snapshot.fromValue(entry.getValue()));
        }
        // Sorted key by key, an ancestor comes just before the paths below it.
        OperationPath previous = null;
        for (OperationPath path : parsedUpdate.keySet()) {
            if (previous != null && previous.contains(path)) {
                throw new DatabaseException("Path '" + previous + "' is an ancestor of '" + path + "' in an update.");
            }
            previous = path;
        }
        return this.database.write(new MergeOperation(OperationSource.USER, this.path, TreeNode.fromPathMerge(parsedUpdate)));
    }
}
