/*
 * Lazily created singleton that writes a caller-given flag into a Bundle under "killed".
 */
package com.milelio.ebook.logic;

import android.os.Bundle;

public class SavePower {
    private static SavePower instance;

    public static SavePower getInstance() {
        if (null == instance)
            instance = new SavePower();
        return instance;
    }

    public void SaveActivity(final Bundle bundle, Boolean isKilled) {
        // putBoolean takes a primitive, so a null isKilled throws NullPointerException on
        // unboxing.
        bundle.putBoolean("killed", isKilled);
    }
}
