/*
 * Checks ToolBarPanel against real SWT widgets on a shell that each test gets anew and disposes
 * afterwards. Events are injected with notifyListeners in place of real input. A Menu subclass
 * records where it is placed and when it is shown without opening a real menu. Menu, popups and
 * handlers all report into seen, so each test asserts the full order of calls.
 */
package com.cydavik.kxusgui.g;

import static org.junit.jupiter.api.Assertions.*;

import com.cydavik.kxusgui.g.a.a;
import java.util.*;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.*;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

class ToolBarPanelTest {

    final Shell shell = new Shell(Display.getDefault());
    final ToolBarPanel bar = new ToolBarPanel(shell);
    final List<String> seen = new ArrayList<>();
    Point placed;

    @AfterEach
    void tearDown() {
        shell.dispose();
    }

    /** Records where it is placed and when it is shown, without popping up. */
    Menu menu() {
        return new Menu(shell) {
            // SWT refuses subclasses of its widgets from other packages unless checkSubclass is
            // overridden to do nothing.
            @Override protected void checkSubclass() {}
            @Override public void setLocation(Point location) { seen.add("at"); placed = location; }
            @Override public void setVisible(boolean visible) { seen.add("visible"); }
        };
    }

    static void send(Widget widget, int... events) {
        // notifyListeners runs the listeners at once on this thread, so their effects can be
        // checked right after the call.
        for (int event : events) widget.notifyListeners(event, new Event());
    }

    @Test
    void itemsHaveTheirStyleImageAndTooltipOrTheFallback() {
        ToolItem item = bar.createItem(SWT.CHECK, "ssh_title_16.png", "fallback", "tip");
        Image image = item.getImage();
        assertEquals(SWT.CHECK, item.getStyle() & SWT.CHECK);
        // The loaded icon is 16 pixels wide.
        assertEquals(16, image.getBounds().width);
        assertEquals("tip", item.getToolTipText());
        // An empty tooltip gives way to the fallback text.
        assertEquals("fallback", bar.createItem("ssh_title_16.png", "fallback", "").getToolTipText());
        // An image that is missing still gives an item, with the fallback as its tooltip.
        assertEquals("only", bar.createItem("missing.png", "only").getToolTipText());
        item.dispose();
        // Disposing the item also disposes its image.
        assertTrue(image.isDisposed());
    }

    @Test
    void selectionRunsTheRunnableThenOpensTheMenuAtTheItemsBottomLeft() {
        ToolItem item = bar.createItem(SWT.DROP_DOWN, "ssh_title_16.png", null, null);
        bar.attachMenu(item, menu(), () -> seen.add("run"));
        send(item, SWT.Selection);
        Rectangle at = item.getBounds();
        assertEquals(List.of("run", "at", "visible"), seen);
        // The menu is placed at the item's bottom-left corner, in display coordinates: x, then y
        // plus height.
        assertEquals(bar.toolBar.toDisplay(at.x, at.y + at.height), placed);
    }

    @Test
    void popupsShowOnEnteringAndHideOnLeavingExceptWhileAMenuIsShown() {
        ToolItem item = bar.createItem(null);
        Menu menu = menu();
        bar.attachMenu(item, menu);
        bar.addPopup(new ToolBarPanel.Popup() {
            @Override public void show() { seen.add("show"); }
            @Override public void hide() { seen.add("hide"); }
        });
        bar.hookMouseTracking();
        // Repeated enters or exits count once. Enter, enter, exit, exit, enter gives show, hide,
        // show.
        send(bar.toolBar, SWT.MouseEnter, SWT.MouseEnter, SWT.MouseExit, SWT.MouseExit, SWT.MouseEnter);
        send(item, SWT.Selection);
        send(menu, SWT.Show);
        // The menu is shown, so this exit hides nothing and the popups stay shown.
        send(bar.toolBar, SWT.MouseExit);
        // closing the menu hides the popups only if the pointer was inside, and the next entry shows them again
        send(menu, SWT.Hide);
        send(bar.toolBar, SWT.MouseEnter, SWT.MouseExit);
        // The pointer is outside now, so showing and hiding the menu adds nothing.
        send(menu, SWT.Show, SWT.Hide);
        assertEquals(List.of("show", "hide", "show", "at", "visible", "hide", "show", "hide"), seen);
    }

    @Test
    void bindAttachesAHandlerAndDetachesItWhenTheWidgetIsDisposed() {
        ToolItem item = bar.createItem(null);
        ToolBarPanel.bind(new a() {
            @Override public void a(Widget widget) { seen.add("a " + (widget == item)); }
            @Override public void b(Widget widget) { seen.add("b " + (widget == item)); }
        }, item);
        // bind calls a at once with the widget it was given.
        assertEquals(List.of("a true"), seen);
        item.dispose();
        // Disposing the widget calls b with that same widget.
        assertEquals(List.of("a true", "b true"), seen);
    }

    @Test
    void visibilityAndAWidthThatKeepsThePreferredHeightAndAlwaysNotifiesResize() {
        bar.createItem("ssh_title_16.png");
        bar.setWidth(300);
        bar.toolBar.addListener(SWT.Resize, e -> seen.add("resize"));
        // The width is the same as before, yet one Resize is expected from this call.
        bar.setWidth(300);
        // The width is the one set, and the height stays the bar's preferred height.
        assertEquals(new Point(300, bar.toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y), bar.toolBar.getSize());
        assertEquals(List.of("resize"), seen);
        // The shell is opened because isVisible reads false while the shell is hidden.
        shell.open();
        bar.setVisible(false);
        assertFalse(bar.isVisible());
        bar.toolBar.dispose();
        // With the toolbar already disposed, setVisible must not throw, and the bar reads as not
        // visible.
        bar.setVisible(true);
        assertFalse(bar.isVisible());
    }
}
