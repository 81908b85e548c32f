package m0;

/**
 * A holder that R8 merged from several lambdas' captured values. Kind 14, the only one built:
 * the SplashActivity whose settings fetch is in flight, in e.
 */
public final class e {
    public final int kind;
    public final Object e;

    public e(int kind, Object obj) {
        this.kind = kind;
        this.e = obj;
    }
}
