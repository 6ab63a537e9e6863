package com.cydavik.kxusgui.h;

public final class a {

    /** True for null or empty text. */
    public static boolean a(String text) {
        return text == null || text.isEmpty();
    }
}
