package t4;

import a5.PathKey;

import s4.OperationPath;

/**
 * Stand-in for the unserved firebase-database library: the base of its write operations. type 1 is
 * an overwrite (OverwriteOperation) and 2 a merge (MergeOperation); path is where the operation
 * applies, relative to the node it is applied to.
 */
public abstract class Operation {
    public final int type;
    public final OperationSource source;
    public final OperationPath path;

    public Operation(int type, OperationSource source, OperationPath path) {
        this.type = type;
        this.source = source;
        this.path = path;
    }

    /**
     * The part of this operation that applies under the child key, relative to that child, or null
     * when none does.
     */
    public abstract Operation operationForChild(PathKey child);
}
