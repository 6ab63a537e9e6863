/*
 * Builds modal dialogs: an optional wrapping message, one labelled text field per label, and a row
 * of push buttons. c runs a nested event loop until the dialog is disposed, so every call blocks
 * its caller until a button is pressed or the window is closed. Only the first button returns the
 * field texts. Any other button, or the close box, gives null. The public a overloads pass OK and
 * Cancel to c, and n reuses c with Yes/No or a lone OK.
 */
package com.cydavik.kxusgui.g.b;

import com.cydavik.kxusgui.h.a;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Modal input dialogs, parented to the given shell. */
public final class b {

    /** The texts entered, one field per label; null when cancelled or closed. */
    public static String[] a(Shell parent, String title, String instruction, String[] labels, boolean[] masked) {
        // OK comes first, so it is the accepting default button, and Cancel gives null.
        return c(parent, title, instruction, labels, masked, "OK", "Cancel");
    }

    public static String a(Shell parent, String title, String message, String label, boolean masked) {
        String[] texts = a(parent, title, message, new String[]{label}, new boolean[]{masked});
        // A single field gives a one-element array, so its text is element 0. A cancelled dialog
        // still gives null.
        return texts == null ? null : texts[0];
    }

    public static String a(Shell parent, String title, String message, String label) {
        return a(parent, title, message, label, false);
    }

    /** The texts entered when the first button, the default, ends the dialog, else null. */
    static String[] c(Shell parent, String title, String message, String[] labels, boolean[] masked, String... buttons) {
        // APPLICATION_MODAL blocks input to the program's other shells while the dialog is open.
        Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialog.setText(title);
        dialog.setLayout(new GridLayout(2, false));
        // A null or empty message adds no label. Otherwise the label spans both grid columns and
        // wraps at 400 pixels.
        if (!a.a(message)) {
            Label text = new Label(dialog, SWT.WRAP);
            text.setText(message);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            data.widthHint = 400;
            text.setLayoutData(data);
        }
        Text[] fields = new Text[labels.length];
        for (int i = 0; i < labels.length; i++) {
            new Label(dialog, SWT.NONE).setText(labels[i]);
            // masked is read at each label index, so it must be at least as long as labels.
            fields[i] = new Text(dialog, SWT.BORDER | (masked[i] ? SWT.PASSWORD : 0));
            fields[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        // A one-element array lets the listener lambdas set the result. It stays null unless the
        // first button is pressed.
        String[][] result = {null};
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button(dialog, SWT.PUSH);
            button.setText(buttons[i]);
            // The lambda can't capture the changing loop index, so whether this button accepts is
            // copied into an effectively final local.
            boolean accepts = i == 0;
            button.addListener(SWT.Selection, e -> {
                if (accepts) {
                    // The texts are read before dispose, because a disposed Text can't be read.
                    result[0] = Arrays.stream(fields).map(Text::getText).toArray(String[]::new);
                }
                // Every button disposes the dialog, and that ends the loop below.
                dialog.dispose();
            });
            if (accepts) {
                // As the default button, the first button is also pressed by Enter.
                dialog.setDefaultButton(button);
            }
        }
        dialog.pack();
        dialog.open();
        Display display = dialog.getDisplay();
        // Events keep being dispatched, the caller's windows included, until a button or the close
        // box disposes the dialog.
        while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result[0];
    }
}
