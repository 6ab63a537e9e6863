/*
 * True for a null or empty string. A string holding only spaces is not empty.
 */
package com.cydavik.kxusgui.h;

public final class a {

    public static boolean a(String text) {
        return text == null || text.isEmpty();
    }
}
