package v4;

import a5.PathKey;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import s4.OperationPath;

/**
 * Stand-in for the unserved firebase-database library: a tree of values by path key, where each
 * node may hold a value and children.
 */
public final class ValueTree {
    public static final ValueTree EMPTY = new ValueTree(null, Collections.<PathKey, ValueTree>emptyMap());
    public final Object value;
    public final Map<PathKey, ValueTree> children;

    public ValueTree(Object value, Map<PathKey, ValueTree> children) {
        this.value = value;
        this.children = children;
    }

    public boolean isEmpty() {
        return this.value == null && this.children.isEmpty();
    }

    public ValueTree getChild(PathKey key) {
        ValueTree child = this.children.get(key);
        return child != null ? child : EMPTY;
    }

    /**
     * A copy with value at path.
     */
    public ValueTree set(OperationPath path, Object value) {
        if (path.isEmpty()) {
            return new ValueTree(value, this.children);
        }
        Map<PathKey, ValueTree> children = new TreeMap<>(this.children);
        children.put(path.getFront(), getChild(path.getFront()).set(path.popFront(), value));
        return new ValueTree(this.value, children);
    }

    @Override
    public String toString() {
        return "ValueTree { value=" + this.value + ", children=" + this.children + " }";
    }
}
