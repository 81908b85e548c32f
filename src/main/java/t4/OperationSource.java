/*
 * Records where an operation came from: a source type, optional query parameters and a tagged
 * flag. toString labels type 1 as User and type 2 as Server. The shared SERVER and USER instances
 * carry no query parameters and are untagged. The constructor accepts tagged only together with
 * type 2.
 */
package t4;

import v4.Preconditions;

import x4.QueryParams;

public final class OperationSource {
    /**
     * Shared untagged server source without query parameters.
     */
    public static final OperationSource SERVER = new OperationSource(2, null, false);
    public static final OperationSource USER = new OperationSource(1, null, false);
    /**
     * May be null, as in SERVER and USER.
     */
    public final QueryParams queryParams;
    public final int sourceType;
    public final boolean tagged;

    public OperationSource(int sourceType, QueryParams queryParams, boolean tagged) {
        boolean valid;
        this.sourceType = sourceType;
        this.queryParams = queryParams;
        this.tagged = tagged;
        // valid is false only when tagged is true and the type is not 2; for example, (1, params,
        // true) fails while (2, params, true) passes.
        if (!tagged || sourceType == 2) {
            valid = true;
        } else {
            valid = false;
        }
        // only server-sourced operations may be tagged
        Preconditions.checkArgument(valid);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("OperationSource{source=");
        int sourceType = this.sourceType;
        // Any type other than 1 or 2 prints as "null".
        String label = "null";
        if (sourceType == 1) {
            label = "User";
        } else if (sourceType == 2) {
            label = "Server";
        }
        builder.append(label);
        builder.append(", queryParams=");
        builder.append(this.queryParams);
        builder.append(", tagged=");
        builder.append(this.tagged);
        builder.append('}');
        return builder.toString();
    }
}
