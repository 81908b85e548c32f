package com.google.firebase.database;

import a5.Snapshot;

import s4.OperationPath;

/**
 * Stand-in for the unserved firebase-database library: the value read at a location. Paths given
 * to child and hasChild may have several segments ("app_settings/version").
 */
public class DataSnapshot {
    private final Snapshot node;

    DataSnapshot(Snapshot node) {
        this.node = node;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(this.node.getChild(new OperationPath(path)));
    }

    public boolean exists() {
        return !this.node.isEmpty();
    }

    public boolean hasChild(String path) {
        return !this.node.getChild(new OperationPath(path)).isEmpty();
    }

    /**
     * A String, Long, Double or Boolean, a Map of the children's values, or null.
     */
    public Object getValue() {
        return this.node.getValue();
    }

    /**
     * The value when it is of that class (or null); any other value throws.
     */
    public <T> T getValue(Class<T> valueType) {
        // Only casts the stored value, so asking for Integer or a plain Java class throws here,
        // where firebase-database converts numbers and maps values into such classes.
        Object value = this.node.getValue();
        if (value == null || valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getSimpleName());
    }

    @Override
    public String toString() {
        return "DataSnapshot { value = " + this.node + " }";
    }
}
