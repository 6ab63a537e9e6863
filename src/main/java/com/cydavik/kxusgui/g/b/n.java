/*
 * Asks yes/no questions and shows plain messages through b.c without fields. d is true only when
 * Yes, the first button, is pressed. a shows a single OK and ignores the result.
 */
package com.cydavik.kxusgui.g.b;

import org.eclipse.swt.widgets.Shell;

/** Questions and messages, made with the dialog of b. */
public final class n {

    private static final String[] NO_FIELDS = {};

    public static boolean d(Shell parent, String title, String message) {
        return b.c(parent, title, message, NO_FIELDS, new boolean[0], "Yes", "No") != null;
    }

    public static void a(Shell parent, String title, String message) {
        b.c(parent, title, message, NO_FIELDS, new boolean[0], "OK");
    }
}
