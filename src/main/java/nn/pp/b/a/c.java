package nn.pp.b.a;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;

/** Runs code on the UI thread of the default display and waits for it. */
public final class c {

    public static <T> T a(Supplier<T> supplier) {
        return Display.getDefault().syncCall(supplier::get);
    }

    public static void c(Runnable runnable) {
        Display.getDefault().syncExec(runnable);
    }
}
