package com.pelrono.history;

public final class R {
    private R() {
    }
}
