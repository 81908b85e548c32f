/*
 * Keys order, compare and hash by their string alone.
 */
package a5;

/**
 * Stand-in for the unserved firebase-database library: one key of a database path.
 */
public final class PathKey implements Comparable<PathKey> {
    public final String key;

    public PathKey(String key) {
        this.key = key;
    }

    @Override
    public int compareTo(PathKey other) {
        return this.key.compareTo(other.key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PathKey && this.key.equals(((PathKey) other).key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return this.key;
    }
}
