package com.pelrono.journey;

public final class R {
    private R() {
    }
}
