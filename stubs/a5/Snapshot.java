/*
 * Holds immutable database trees: fromValue builds nodes from plain values, updateChild copies a
 * node with one child changed, and apply folds overwrite and merge operations down their paths. An
 * empty child drops its key, so no stored child is ever empty.
 */
package a5;

import com.google.firebase.database.DatabaseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import s4.OperationPath;
import t4.MergeOperation;
import t4.Operation;
import t4.OverwriteOperation;
import v4.ValueTree;

/**
 * Stand-in for the unserved firebase-database library: an immutable node of the database's tree.
 * A node is empty, a leaf value (String, Long, Double or Boolean), or children by key.
 */
public final class Snapshot {
    public static final Snapshot EMPTY = new Snapshot(null, Collections.<PathKey, Snapshot>emptyMap());
    public final Object value;
    public final Map<PathKey, Snapshot> children;

    private Snapshot(Object value, Map<PathKey, Snapshot> children) {
        this.value = value;
        this.children = children;
    }

    /**
     * A node from plain values: a Map or JSONObject gives children, whole numbers become Long and
     * other numbers Double, and null gives the empty node.
     */
    public static Snapshot fromValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return EMPTY;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return new Snapshot(value, Collections.<PathKey, Snapshot>emptyMap());
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new Snapshot(((Number) value).longValue(), Collections.<PathKey, Snapshot>emptyMap());
        }
        if (value instanceof Float) {
            return new Snapshot(((Number) value).doubleValue(), Collections.<PathKey, Snapshot>emptyMap());
        }
        Snapshot node = EMPTY;
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node = node.updateChild(new PathKey(String.valueOf(entry.getKey())), fromValue(entry.getValue()));
            }
            return node;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                node = node.updateChild(new PathKey(key), fromValue(object.opt(key)));
            }
            return node;
        }
        throw new DatabaseException("Failed to parse node with class " + value.getClass());
    }

    public boolean isEmpty() {
        return this.value == null && this.children.isEmpty();
    }

    public Snapshot getChild(PathKey key) {
        Snapshot child = this.children.get(key);
        return child != null ? child : EMPTY;
    }

    public Snapshot getChild(OperationPath path) {
        Snapshot node = this;
        while (!path.isEmpty()) {
            node = node.getChild(path.getFront());
            path = path.popFront();
        }
        return node;
    }

    /**
     * A copy with child under key; an empty child removes the key, and a leaf becomes a parent.
     */
    public Snapshot updateChild(PathKey key, Snapshot child) {
        Map<PathKey, Snapshot> children = new TreeMap<>(this.children);
        if (child.isEmpty()) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? EMPTY : new Snapshot(null, children);
    }

    /**
     * This node with the operation applied: an overwrite replaces the node at its path, and a merge
     * applies each of its children below its path.
     */
    public Snapshot apply(Operation operation) {
        if (!operation.path.isEmpty()) {
            PathKey front = operation.path.getFront();
            return updateChild(front, getChild(front).apply(operation.operationForChild(front)));
        }
        if (operation instanceof OverwriteOperation) {
            return ((OverwriteOperation) operation).snapshot;
        }
        ValueTree tree = ((MergeOperation) operation).children.tree;
        if (tree.value != null) {
            return (Snapshot) tree.value;
        }
        Snapshot node = this;
        for (PathKey key : tree.children.keySet()) {
            node = node.updateChild(key, getChild(key).apply(operation.operationForChild(key)));
        }
        return node;
    }

    /**
     * The node as plain values: the leaf value, a HashMap of the children's values, or null.
     */
    public Object getValue() {
        if (this.children.isEmpty()) {
            return this.value;
        }
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<PathKey, Snapshot> entry : this.children.entrySet()) {
            values.put(entry.getKey().key, entry.getValue().getValue());
        }
        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
