package com.obletec.tuner;

public final class R {
    private R() {}
}
