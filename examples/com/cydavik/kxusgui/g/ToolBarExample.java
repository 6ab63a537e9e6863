/*
 * Builds a shell holding a ToolBarPanel and tries out its features: items with tooltips, a
 * drop-down item that opens a menu, a label shown while the pointer is over the bar, and a handler
 * bound to an item. A resize listener keeps the bar as wide as the shell's client area. The SWT
 * event loop then runs until the shell is closed.
 */
package com.cydavik.kxusgui.g;

import com.cydavik.kxusgui.g.a.a;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;

/** A tool bar with tooltips, a drop-down menu, a popup while the pointer is over it and a bound handler. */
public class ToolBarExample {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        ToolBarPanel bar = new ToolBarPanel(shell);
        bar.createItem("ssh_title_16.png", "Connect");
        // The tooltip is empty, so ToolBarPanelTest expects the fallback text to be shown instead.
        bar.createItem(SWT.PUSH, "ssh_title_16.png", "By its fallback", "");
        ToolItem item = bar.createItem(SWT.DROP_DOWN, "ssh_title_16.png", null, "Menu");
        Menu menu = new Menu(shell);
        new MenuItem(menu, SWT.PUSH).setText("Entry");
        // The runnable runs first and the menu then opens at the item's bottom-left, in the order
        // ToolBarPanelTest checks.
        bar.attachMenu(item, menu, () -> System.out.println("Opening the menu"));
        Label popup = new Label(shell, SWT.NONE);
        popup.setText("Over the bar");
        popup.setBounds(10, 60, 200, 20);
        bar.addPopup(new ToolBarPanel.Popup() {
            @Override public void show() { popup.setVisible(true); }
            @Override public void hide() { popup.setVisible(false); }
        });
        // Without this call the panel reports no enter or exit, so the popup added above never
        // appears.
        bar.hookMouseTracking();
        // The test expects a() to run at once and b() when the item is disposed, which here
        // happens when the shell closes.
        ToolBarPanel.bind(new a() {
            @Override public void a(Widget widget) { System.out.println("Bound"); }
            @Override public void b(Widget widget) { System.out.println("Unbound"); }
        }, item);
        shell.addListener(SWT.Resize, e -> bar.setWidth(shell.getClientArea().width));
        shell.open();
        // The label became visible with the shell, so it is hidden again and first appears only
        // when the pointer enters the bar.
        popup.setVisible(false);
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
