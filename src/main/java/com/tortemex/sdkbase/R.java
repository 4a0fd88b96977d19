package com.tortemex.sdkbase;

public final class R {
    private R() {
    }
}
