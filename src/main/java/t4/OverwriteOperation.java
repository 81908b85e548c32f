/*
 * An operation of kind 1 that replaces the data at a path with a snapshot. operationForChild
 * narrows it to a child key. At the root it keeps only that child's part of the snapshot.
 * Otherwise it drops the first path key and keeps the whole snapshot. It always returns a new
 * OverwriteOperation and never null.
 */
package t4;

import a5.PathKey;

import a5.Snapshot;

import t4.Operation;

import s4.OperationPath;

public final class OverwriteOperation extends Operation {
    public final Snapshot snapshot;

    public OverwriteOperation(OperationSource operationSource, OperationPath operationPath, Snapshot snapshot) {
        super(1, operationSource, operationPath);
        this.snapshot = snapshot;
    }

    @Override
    public final Operation operationForChild(PathKey pathKey) {
        OperationPath operationPath = this.path;
        boolean isEmpty = operationPath.isEmpty();
        OperationSource operationSource = this.source;
        Snapshot snapshot = this.snapshot;
        if (isEmpty) {
            // At the root, the child receives only its own slice of the snapshot, now at the
            // child's root.
            return new OverwriteOperation(operationSource, OperationPath.root, snapshot.getChild(pathKey));
        }
        // The target lies deeper, so only the path shortens by one key and the snapshot stays
        // whole.
        return new OverwriteOperation(operationSource, operationPath.popFront(), snapshot);
    }

    @Override
    public final String toString() {
        return String.format("Overwrite { path=%s, source=%s, snapshot=%s }", this.path, this.source, this.snapshot);
    }
}
