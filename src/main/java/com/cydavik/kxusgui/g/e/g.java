package com.cydavik.kxusgui.g.e;

import org.eclipse.swt.widgets.ToolBar;

/** Serves the items of one tool bar. */
public class g {

    public g(ToolBar toolBar) {
    }
}
