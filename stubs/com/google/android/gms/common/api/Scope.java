package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope: an OAuth scope URL a client asks for. The stand-in's
 * sign-in grants every scope of the chosen account, so scopes are only kept.
 */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
