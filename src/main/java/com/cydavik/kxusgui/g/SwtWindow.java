/*
 * Holds what the program's SWT windows share: a display, a logger, a shell that the subclass
 * creates, icons loaded by name through ResourceLoader, a centred 800 by 500 starting size, and
 * disposal of those icons. initWindow and initLayout both use shell, so the subclass must assign
 * it before calling them. Shells don't dispose images passed to setImages, so releaseResources
 * does that for the icons initWindow loaded.
 */
package com.cydavik.kxusgui.g;

import com.cydavik.kxusgui.res.ResourceLoader;

import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Base of the program's windows: the shell's icons, starting size and close handling. */
public abstract class SwtWindow {

    protected final Display display;
    protected final Logger logger;
    protected Shell shell;
    /**
     * Starts empty, so releaseResources disposes nothing if initWindow never ran.
     */
    private Image[] icons = {};

    protected SwtWindow(Display display, Logger logger) {
        this.display = display;
        this.logger = logger;
    }

    protected abstract String[] getIconNames();

    protected void initWindow() {
        // A name whose image can't be found or read gives null and is dropped, so the array can be
        // shorter than the list of names.
        icons = Arrays.stream(getIconNames()).map(name -> ResourceLoader.a(display, name))
                .filter(Objects::nonNull).toArray(Image[]::new);
        shell.setImages(icons);
    }

    /** A starting size, centred on the primary monitor. */
    protected void initLayout() {
        Rectangle screen = display.getPrimaryMonitor().getBounds();
        // On a 1920 by 1080 monitor at 0,0 this gives x = 560 and y = 290.
        shell.setBounds(screen.x + (screen.width - 800) / 2, screen.y + (screen.height - 500) / 2, 800, 500);
    }

    protected void releaseResources() {
        for (Image icon : icons) {
            icon.dispose();
        }
    }

    protected void handleDispose(DisposeEvent event) {
        logger.info("Window closed: " + shell.getText());
    }
}
