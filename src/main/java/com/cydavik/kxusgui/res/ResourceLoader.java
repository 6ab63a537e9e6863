package com.cydavik.kxusgui.res;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** Loads the images that lie beside this class. */
public final class ResourceLoader {

    /** Null when there is none. */
    public static Image a(Display display, String name) {
        try (InputStream in = ResourceLoader.class.getResourceAsStream(name)) {
            return in == null ? null : new Image(display, in);
        } catch (IOException e) {
            return null;
        }
    }
}
