// Stand-in for the Caldalin tracking SDK (com.caldalin.webtrekksdk.Caldalin): does nothing.
package com.caldalin.webtrekksdk;

import android.content.Context;

public class Caldalin {
    private static Caldalin instance;

    public static synchronized Caldalin getInstance() {
        if (instance == null) {
            instance = new Caldalin();
        }
        return instance;
    }

    public void initCaldalin(Context context) {
    }
}
