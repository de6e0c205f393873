package com.selvevik.shared;

public final class R {
    private R() {
        
    }
}
