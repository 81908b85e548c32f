package s4;

import a5.PathKey;
import a5.Snapshot;

import java.util.Map;

import v4.ValueTree;

/**
 * Stand-in for the unserved firebase-database library: the snapshots of a multi-path write, by
 * path relative to where the write applies.
 */
public final class TreeNode {
    public final ValueTree tree;

    public TreeNode(ValueTree tree) {
        this.tree = tree;
    }

    public static TreeNode fromPathMerge(Map<OperationPath, Snapshot> merge) {
        ValueTree tree = ValueTree.EMPTY;
        for (Map.Entry<OperationPath, Snapshot> entry : merge.entrySet()) {
            tree = tree.set(entry.getKey(), entry.getValue());
        }
        return new TreeNode(tree);
    }

    /**
     * The writes under path, relative to it. A snapshot written above path gives its part under
     * path.
     */
    public TreeNode subtree(OperationPath path) {
        ValueTree tree = this.tree;
        while (!path.isEmpty()) {
            if (tree.value != null) {
                return new TreeNode(new ValueTree(((Snapshot) tree.value).getChild(path), ValueTree.EMPTY.children));
            }
            PathKey front = path.getFront();
            tree = tree.getChild(front);
            path = path.popFront();
        }
        return new TreeNode(tree);
    }

    @Override
    public String toString() {
        return this.tree.toString();
    }
}
