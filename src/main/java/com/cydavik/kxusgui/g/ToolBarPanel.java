/*
 * Wraps an SWT ToolBar placed in a given shell. It creates tool items through the g factory,
 * attaches drop-down menus to items, and shows or hides registered Popup objects as the mouse
 * enters and leaves the panel's controls. The menuShown and mouseInside flags are shared between
 * the menu listener and the mouse-track listener. Leaving the bar while a menu is open therefore
 * does not hide the popups; they are hidden when the menu closes, if the pointer was inside.
 * hookMouseTracking reads getControls() once, so it must run after any controls a subclass returns
 * exist.
 */
package com.cydavik.kxusgui.g;

import com.cydavik.kxusgui.res.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

class ToolBarPanel {

    private com.cydavik.kxusgui.g.e.g itemFactory;

    /**
     * Builds the item through com.cydavik.kxusgui.g.e.f with the shared factory. It sets an image
     * when ResourceLoader.a returns one, and uses tooltip, or fallbackTooltip when the check holds
     * for tooltip.
     */
    protected final ToolItem createItem(final int style, final String imageName, final String fallbackTooltip, final String tooltip) {

        final ToolItem item = new com.cydavik.kxusgui.g.e.f(toolBar, itemFactory, style);
        Image img;
        if (!com.cydavik.kxusgui.h.a.a(imageName) && (img = ResourceLoader.a(display, imageName)) != null) {
            item.setImage(img);
            // The loaded image belongs to this item and is disposed with it.
            item.addDisposeListener(e -> img.dispose());
        }
        if (!com.cydavik.kxusgui.h.a.a(tooltip))
            item.setToolTipText(tooltip);
        else if (!com.cydavik.kxusgui.h.a.a(fallbackTooltip))
            item.setToolTipText(fallbackTooltip);
        return item;
    }

    protected final ToolItem createItem(final String imageName, final String fallbackTooltip, final String tooltip) {
        return createItem(SWT.PUSH, imageName, fallbackTooltip, tooltip);
    }

    protected final ToolItem createItem(final String imageName, final String tooltip) {
        // The single tooltip is passed as the fallback while the primary tooltip is null, so it is
        // applied through the fallback branch.
        return createItem(imageName, tooltip, null);
    }

    protected final ToolItem createItem(final String imageName) {
        return createItem(SWT.PUSH, imageName, null, null);
    }

    /**
     * On selection the optional runnable runs first, then the menu opens under the item's
     * bottom-left corner. For example, bounds x=40, y=0, height=24 give toolbar point (40, 24),
     * which is converted to display coordinates.
     */
    protected final void attachMenu(final ToolItem item, final Menu menu, final Runnable runnable) {
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuHidden(MenuEvent e) {
                menuShown = false;

                // Popups are hidden only if the pointer had been inside, since exits were ignored
                // while the menu was open.
                for (Popup p : popups) {
                    if (mouseInside) {
                        p.hide();
                    }
                }
                // Marked outside so the next mouseEnter shows the popups again.
                mouseInside = false;
            }

            @Override
            public void menuShown(MenuEvent e) {
                menuShown = true;
            }
        });

        item.addListener(SWT.Selection, e -> {
            if (runnable != null) {
                runnable.run();
            }

            final Rectangle rect = item.getBounds();
            final Point pt = toolBar.toDisplay(rect.x, rect.y + rect.height);
            menu.setLocation(pt);
            menu.setVisible(true);
        });
    }

    protected final void attachMenu(final ToolItem item, final Menu menu) {
        attachMenu(item, menu, null);
    }

    /**
     * handler.a receives the widget immediately, and handler.b receives it when the widget is
     * disposed.
     */
    protected static void bind(final com.cydavik.kxusgui.g.a.a handler, final Widget widget) {
        handler.a(widget);
        widget.addDisposeListener(e -> handler.b(widget));
    }

    protected final Shell shell;
    protected final Display display;
    protected final ToolBar toolBar;

    protected ToolBarPanel(Shell shell) {
        this.shell = shell;
        display = shell.getDisplay();
        toolBar = new ToolBar(shell, SWT.HORIZONTAL | SWT.RIGHT);
        itemFactory = new com.cydavik.kxusgui.g.e.g(toolBar);
    }

    private List<Popup> popups = new ArrayList<>();
    private boolean mouseInside = false;
    private boolean menuShown = false;

    protected final void hookMouseTracking() {
        // One adapter is shared by every control from getControls(), so moving between those
        // controls still toggles the flags.
        final MouseTrackAdapter mouseTrackAdapter = new MouseTrackAdapter() {
            @Override
            public void mouseExit(final MouseEvent e) {
                // exits while a menu is open are ignored
                if (!menuShown) {
                    if (mouseInside) {
                        for (Popup p : popups) {
                            p.hide();
                        }
                    }
                    mouseInside = false;
                }
            }

            @Override
            public void mouseEnter(final MouseEvent e) {
                // Entering clears menuShown, so a later exit can hide the popups again.
                menuShown = false;
                // Popups are shown only on the transition from outside to inside, not on every
                // enter.
                if (!mouseInside) {
                    for (Popup p : popups) {
                        p.show();
                    }
                }
                mouseInside = true;
            }
        };
        // Null entries are skipped, so a subclass may return controls that are not created.
        for (Control control : getControls()) {
            if (control != null) {
                control.addMouseTrackListener(mouseTrackAdapter);
            }
        }
    }


    /**
     * Subclasses can widen the set of controls that take part in mouse tracking.
     */
    protected Control[] getControls() {
        return new Control[]{toolBar};
    }

    public void addPopup(Popup popup) {
        // The list is read at each mouse or menu event, so popups added after hookMouseTracking
        // still take part.
        popups.add(popup);
    }

    public Rectangle getClientArea() {
        return toolBar.getClientArea();
    }

    public void setLayoutData(final GridData data) {
        toolBar.setLayoutData(data);
    }

    public void setVisible(boolean visible) {
        if (toolBar.isDisposed()) {
            return;
        }
        toolBar.setVisible(visible);
    }

    public boolean isVisible() {
        if (toolBar.isDisposed()) {
            return false;
        }
        return toolBar.isVisible();
    }

    public void setWidth(int width) {
        // Keeps the toolbar's preferred height and forces the given width. An empty Resize event
        // is then sent so resize listeners run as if the toolbar had been resized.
        final Point size = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        toolBar.setSize(width, size.y);
        toolBar.notifyListeners(SWT.Resize, new Event());
    }

    /**
     * Implemented by objects that should appear while the pointer is over the toolbar.
     */
    public interface Popup {
        void show();
        void hide();
    }
}
