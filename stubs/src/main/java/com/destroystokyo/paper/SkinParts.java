// Part of the stand-in for the Paper server API (paper-api is not served here).
package com.destroystokyo.paper;

public interface SkinParts {
    static SkinParts allParts() { return () -> 0x7F; }

    int getRaw();
}
