package com.cydavik.kxusgui.g.d;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

/** Logs the monitors of a display as a window is shown. */
public record j(Logger logger, Display display) {

    public static j a(Logger logger, Display display) {
        return new j(logger, display);
    }

    public void b() {
        for (Monitor monitor : display.getMonitors()) {
            logger.log(Level.FINE, "Monitor bounds: {0}", monitor.getBounds());
        }
    }
}
