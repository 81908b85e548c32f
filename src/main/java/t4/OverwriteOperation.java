package t4;

import a5.PathKey;

import a5.Snapshot;

import androidx.emoji2.text.h;

import s4.OperationPath;

/**
 * Operation replacing the whole value at its path with snapshot.
 */
public final class OverwriteOperation extends h {
    public final Snapshot snapshot;

    public OverwriteOperation(OperationSource operationSource, OperationPath operationPath, Snapshot snapshot) {
        super(1, operationSource, operationPath);
        this.snapshot = snapshot;
    }

    @Override
    public final h p(PathKey pathKey) {
        OperationPath operationPath = (OperationPath) this.c;
        boolean isEmpty = operationPath.isEmpty();
        OperationSource operationSource = (OperationSource) this.b;
        Snapshot snapshot = this.snapshot;
        // At the target path, keep only the child's part of the snapshot.
        if (isEmpty) {
            return new OverwriteOperation(operationSource, OperationPath.root, snapshot.getChild(pathKey));
        }
        // Above the target, drop the front key and keep the whole snapshot.
        return new OverwriteOperation(operationSource, operationPath.popFront(), snapshot);
    }

    @Override
    public final String toString() {
        return String.format("Overwrite { path=%s, source=%s, snapshot=%s }", new Object[]{(OperationPath) this.c, (OperationSource) this.b, this.snapshot});
    }
}
