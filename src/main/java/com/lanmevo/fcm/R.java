package com.lanmevo.fcm;

public final class R {
    private R() {
    }
}
