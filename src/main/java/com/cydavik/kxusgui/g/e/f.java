package com.cydavik.kxusgui.g.e;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/** A tool item of the bar that its g serves. */
public class f extends ToolItem {

    public f(ToolBar toolBar, g factory, int style) {
        super(toolBar, style);
    }

    @Override
    protected void checkSubclass() {
    }
}
