/*
 * Builds GridLayouts and GridData, and a ShellListener that passes all five shell events to one
 * consumer. The layout helper sets margins, columns of unequal width and one spacing for both
 * axes. The data helper fills and grabs space in both directions across the given cells.
 */
package com.cydavik.kxusgui.g.d;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/** Layout and listener helpers. */
public final class f {

    public static GridLayout a(int columns, int marginWidth, int marginHeight, int spacing) {
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = marginWidth;
        layout.marginHeight = marginHeight;
        // One value serves as both the horizontal and the vertical gap between cells.
        layout.horizontalSpacing = layout.verticalSpacing = spacing;
        return layout;
    }

    public static GridData a(int columns, int rows) {
        // Both grab flags are true, so the control takes a share of any extra space the parent has
        // in either direction.
        return new GridData(SWT.FILL, SWT.FILL, true, true, columns, rows);
    }

    /**
     * The consumer gets activate, close, deactivate, deiconify and iconify alike, so it has to
     * tell them apart itself if it needs to.
     */
    public static ShellListener b(Consumer<ShellEvent> consumer) {
        return new ShellListener() {
            @Override public void shellActivated(ShellEvent e) { consumer.accept(e); }
            @Override public void shellClosed(ShellEvent e) { consumer.accept(e); }
            @Override public void shellDeactivated(ShellEvent e) { consumer.accept(e); }
            @Override public void shellDeiconified(ShellEvent e) { consumer.accept(e); }
            @Override public void shellIconified(ShellEvent e) { consumer.accept(e); }
        };
    }
}
