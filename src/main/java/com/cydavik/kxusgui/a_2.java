package com.cydavik.kxusgui;

import com.cydavik.kxusgui.f.b;
import com.cydavik.kxusgui.g.SshWindow;

import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/** Starts the program: {@code a_2 [HOST [PORT [USER [NAME]]]]} opens one SSH window for that target. */
public final class a_2 {

    public static void main(String[] args) {
        a(args);
        // JSch's session threads would keep it running
        System.exit(0);
    }

    static void a(String[] args) {
        Display display = Display.getDefault();
        b target = new b(arg(args, 0), args.length > 1 ? Integer.parseInt(args[1]) : 22, arg(args, 2), arg(args, 3));
        new SshWindow(display, target, Logger.getLogger("kxusgui")).open();
        while (display.getShells().length > 0) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    private static String arg(String[] args, int i) {
        return args.length > i ? args[i] : null;
    }

    public static void e() {
        System.exit(1);
    }
}
