package s4;

import a5.PathKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the unserved firebase-database library: a database path, as its keys from the root.
 * Empty segments of a path string are skipped, so "a//b/" is "a/b".
 */
public final class OperationPath implements Comparable<OperationPath> {
    public static final OperationPath root = new OperationPath(Collections.<PathKey>emptyList());
    public final List<PathKey> keys;

    public OperationPath(String path) {
        List<PathKey> keys = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                keys.add(new PathKey(segment));
            }
        }
        this.keys = keys;
    }

    public OperationPath(PathKey key) {
        this(Collections.singletonList(key));
    }

    private OperationPath(List<PathKey> keys) {
        this.keys = keys;
    }

    public boolean isEmpty() {
        return this.keys.isEmpty();
    }

    public PathKey getFront() {
        // On an empty path this throws, where the library's Path gives null for getFront and
        // getBack.
        return this.keys.get(0);
    }

    public PathKey getBack() {
        return this.keys.get(this.keys.size() - 1);
    }

    public OperationPath popFront() {
        // On an empty path this throws, where the library's Path returns the empty path again.
        return new OperationPath(this.keys.subList(1, this.keys.size()));
    }

    public OperationPath child(OperationPath path) {
        List<PathKey> keys = new ArrayList<>(this.keys);
        keys.addAll(path.keys);
        return new OperationPath(keys);
    }

    /**
     * True when this path is other or one of its ancestors.
     */
    public boolean contains(OperationPath other) {
        return this.keys.size() <= other.keys.size() && this.keys.equals(other.keys.subList(0, this.keys.size()));
    }

    /**
     * Key by key, so a path sorts just before the paths below it.
     */
    @Override
    public int compareTo(OperationPath other) {
        for (int index = 0; index < this.keys.size() && index < other.keys.size(); index++) {
            int order = this.keys.get(index).compareTo(other.keys.get(index));
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(this.keys.size(), other.keys.size());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OperationPath && this.keys.equals(((OperationPath) other).keys);
    }

    @Override
    public int hashCode() {
        return this.keys.hashCode();
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "/";
        }
        StringBuilder builder = new StringBuilder();
        for (PathKey key : this.keys) {
            builder.append('/').append(key.key);
        }
        return builder.toString();
    }
}
