package com.pelrono.security;

public final class R {
    private R() {
    }
}
