/*
 * An operation of kind 2 that merges a tree of child values at a path. operationForChild narrows
 * it to one child key. At the root it takes that child's subtree, turning a value at the subtree's
 * root into an OverwriteOperation. Deeper down, it drops the first path key when that key matches
 * the child. It returns null when the child is not affected.
 */
package t4;

import a5.PathKey;

import a5.Snapshot;

import t4.Operation;

import s4.OperationPath;

import s4.TreeNode;

import v4.ValueTree;

public final class MergeOperation extends Operation {
    /**
     * Holds the values to merge, keyed relative to the end of path.
     */
    public final TreeNode children;

    public MergeOperation(OperationSource source, OperationPath path, TreeNode children) {
        super(2, source, path);
        this.children = children;
    }

    @Override
    public final Operation operationForChild(PathKey child) {
        OperationSource source = this.source;
        OperationPath path = this.path;
        // An empty path means the merge applies at this node, so the child's share comes from
        // children.
        if (path.isEmpty()) {
            TreeNode childTree = children.subtree(new OperationPath(child));
            ValueTree tree = childTree.tree;
            // An empty subtree means nothing merges into this child, so control falls to the null
            // return.
            if (!tree.isEmpty()) {
                Object value = tree.value;
                // a value at the root of the child tree becomes a plain overwrite
                if (value != null) {
                    // The tree stores values as Object; a value at the child's root replaces the
                    // whole child.
                    return new OverwriteOperation(source, OperationPath.root, (Snapshot) value);
                }
                return new MergeOperation(source, OperationPath.root, childTree);
            }
        } else if (path.getFront().equals(child)) {
            // children stays as it is because it is relative to the path's end, which popping the
            // front does not move.
            return new MergeOperation(source, path.popFront(), children);
        }
        // null signals that this operation does not touch the given child.
        return null;
    }

    @Override
    public final String toString() {
        return "Merge { path=" + this.path + ", source=" + this.source + ", children=" + this.children + " }";
    }
}
