package x4;

/**
 * Stand-in for the unserved firebase-database library: a query's parameters. The stand-in runs no
 * queries, so an operation's source carries none (null).
 */
public final class QueryParams {
}
