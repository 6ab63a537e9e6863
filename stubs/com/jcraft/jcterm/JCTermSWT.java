/*
 * Stand-in for JCTerm's SWT terminal, which no served JCTerm holds: a canvas that runs JCTerm's
 * EmulatorVT100 on a connection, keeps and paints the screen it draws, and sends typed keys back.
 */
package com.jcraft.jcterm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class JCTermSWT extends Canvas implements Term {

    private final Font font;
    private final int charWidth, charHeight;
    private int columns = 80, rows = 24, cursorX, cursorY;
    private char[][] screen = blank(rows, columns);
    private volatile Connection connection;
    private volatile Emulator emulator;

    public JCTermSWT(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        font = new Font(getDisplay(), "Monospace", 10, SWT.NORMAL);
        GC gc = new GC(this);
        gc.setFont(font);
        charWidth = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
        charHeight = gc.getFontMetrics().getHeight();
        gc.dispose();
        addListener(SWT.Paint, this::paint);
        addListener(SWT.Resize, e -> resize());
        addListener(SWT.Traverse, e -> e.doit = false);
        addListener(SWT.KeyDown, this::type);
        addListener(SWT.Dispose, e -> font.dispose());
    }

    private static char[][] blank(int rows, int columns) {
        char[][] lines = new char[rows][columns];
        for (char[] line : lines) Arrays.fill(line, ' ');
        return lines;
    }

    @Override
    public void start(Connection connection) {
        this.connection = connection;
        emulator = new EmulatorVT100(this, connection.getInputStream());
        connection.requestResize(this);
        emulator.start();
    }

    private synchronized void resize() {
        Rectangle area = getClientArea();
        int c = area.width / charWidth, r = area.height / charHeight;
        if (c < 1 || r < 1 || c == columns && r == rows) return;
        char[][] lines = blank(r, c);
        for (int i = 0; i < Math.min(r, rows); i++) System.arraycopy(screen[i], 0, lines[i], 0, Math.min(c, columns));
        screen = lines;
        columns = c;
        rows = r;
        if (emulator != null) {
            emulator.reset();
            connection.requestResize(this);
        }
    }

    private synchronized void paint(Event e) {
        e.gc.setFont(font);
        for (int r = 0; r < rows; r++) e.gc.drawString(new String(screen[r]), 0, r * charHeight, false);
        e.gc.drawRectangle(cursorX, cursorY - charHeight, charWidth - 1, charHeight - 1);
    }

    private void type(Event e) {
        Emulator em = emulator;
        if (em == null) return;
        byte[] code = switch (e.keyCode) {
            case SWT.CR, SWT.KEYPAD_CR -> em.getCodeENTER();
            case SWT.TAB -> em.getCodeTAB();
            case SWT.ARROW_UP -> em.getCodeUP();
            case SWT.ARROW_DOWN -> em.getCodeDOWN();
            case SWT.ARROW_RIGHT -> em.getCodeRIGHT();
            case SWT.ARROW_LEFT -> em.getCodeLEFT();
            default -> e.character == 0 ? null : String.valueOf(e.character).getBytes(StandardCharsets.UTF_8);
        };
        if (code == null) return;
        try {
            OutputStream out = connection.getOutputStream();
            out.write(code);
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void put(String text, int x, int y) {
        int r = y / charHeight - 1, c = x / charWidth;
        for (int i = 0; i < text.length() && r >= 0 && r < rows && c + i < columns; i++) screen[r][c + i] = text.charAt(i);
    }

    @Override public synchronized int getRowCount() { return rows; }
    @Override public synchronized int getColumnCount() { return columns; }
    @Override public int getCharWidth() { return charWidth; }
    @Override public int getCharHeight() { return charHeight; }
    @Override public synchronized int getTermWidth() { return columns * charWidth; }
    @Override public synchronized int getTermHeight() { return rows * charHeight; }
    @Override public synchronized void setCursor(int x, int y) { cursorX = x; cursorY = y; }
    @Override public synchronized void clear() { screen = blank(rows, columns); }

    @Override
    public synchronized void clear_area(int x1, int y1, int x2, int y2) {
        for (int r = Math.max(0, y1 / charHeight); r < Math.min(rows, y2 / charHeight); r++) {
            Arrays.fill(screen[r], Math.min(columns, x1 / charWidth), Math.min(columns, x2 / charWidth), ' ');
        }
    }

    @Override
    public synchronized void scroll_area(int x, int y, int w, int h, int dx, int dy) {
        int top = Math.max(0, y / charHeight), end = Math.min(rows, (y + h) / charHeight), shift = dy / charHeight;
        char[][] moved = Arrays.copyOfRange(screen, top, end);
        for (int i = 0; i < moved.length; i++) {
            if (top + i + shift >= 0 && top + i + shift < rows) screen[top + i + shift] = moved[i].clone();
        }
    }

    @Override public void drawBytes(byte[] buf, int s, int len, int x, int y) { put(new String(buf, s, len, StandardCharsets.ISO_8859_1), x, y); }
    @Override public void drawString(String str, int x, int y) { put(str, x, y); }

    @Override
    public void redraw(int x, int y, int w, int h) {
        if (!isDisposed()) getDisplay().asyncExec(() -> {
            if (!isDisposed()) redraw();
        });
    }

    /**
     * Cursor drawing, beeps, colors and the bold, underline and reverse attributes do nothing in
     * this stub, and getColor always gives null, so every character is painted in the widget's
     * default colors and only the outline rectangle from paint marks the cursor; JCTerm's own
     * terminals apply these attributes when drawing.
     */
    @Override public void draw_cursor() {}
    @Override public void beep() {}
    @Override public void setDefaultForeGround(Object foreground) {}
    @Override public void setDefaultBackGround(Object background) {}
    @Override public void setForeGround(Object foreground) {}
    @Override public void setBackGround(Object background) {}
    @Override public void setBold() {}
    @Override public void setUnderline() {}
    @Override public void setReverse() {}
    @Override public void resetAllAttributes() {}
    @Override public Object getColor(int index) { return null; }
}
