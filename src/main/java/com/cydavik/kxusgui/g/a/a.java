package com.cydavik.kxusgui.g.a;

import org.eclipse.swt.widgets.Widget;

/** A handler that is attached to a widget and detached from it again. */
public interface a {

    void a(Widget widget);

    void b(Widget widget);
}
