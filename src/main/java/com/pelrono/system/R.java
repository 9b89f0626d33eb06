package com.pelrono.system;

public final class R {
    private R() {
    }
}
