package com.my.esheeq.utils;

/**
 * The settings fetch in flight. Kind 14, the only kind: the SplashActivity that asked for it, in
 * target.
 */
public final class SplashRequest {
    public final int kind;
    public final Object target;

    public SplashRequest(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
