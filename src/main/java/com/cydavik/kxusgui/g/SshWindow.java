/*
 * Opens a modal window holding an SWT terminal and connects it to an SSH shell channel through
 * JSch. The connection starts at most once: either from a shell event queued with asyncExec or
 * from a 3-second timer armed when the window is shown, with connectAttempted letting only the
 * first one through. connect() asks for a username on the UI thread if needed. A background thread
 * then builds the session, opens the "shell" channel, wraps its streams in a Connection and starts
 * the terminal. The dispose listener and the handover step share a lock on this, so a channel that
 * finishes connecting after disposal is dropped at once. JSch prompts go through UiUserInfo to
 * DialogUserInfo, which shows dialogs on this window's shell.
 */
package com.cydavik.kxusgui.g;

import com.jcraft.jcterm.Connection;
import com.jcraft.jcterm.JCTermSWT;
import com.jcraft.jcterm.JSchSession;
import com.jcraft.jcterm.Term;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.cydavik.kxusgui.g.b.n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.b.a.c;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class SshWindow extends SwtWindow {

    /**
     * Six sizes of the title icon, handed to the base class through getIconNames.
     */
    private final static String[] ICON_NAMES = {
        "ssh_title_16.png",
        "ssh_title_22.png",
        "ssh_title_24.png",
        "ssh_title_32.png",
        "ssh_title_48.png",
        "ssh_title_256.png"
    };

    /**
     * Answers JSch's credential and confirmation requests with dialogs parented to shell, each
     * titled with getTitle().
     */
    private final class DialogUserInfo implements UserInfo, UIKeyboardInteractive {

        @Override
        public String[] promptKeyboardInteractive(String destination, String name,
                String instruction, String[] prompt, boolean[] echo) {

            // JSch's echo flag means the answer may be shown, so it is inverted into a masked flag
            // per prompt; for example, echo {true, false} becomes masked {false, true}.
            boolean[] isMasked = new boolean[echo.length];
            for (int i = 0; i < echo.length; i++) {
                isMasked[i] = !echo[i];
            }
            String dialogTitle = getTitle();
            // The server-supplied name is appended after " - " unless
            // com.cydavik.kxusgui.h.a.a(name) holds.
            if (!com.cydavik.kxusgui.h.a.a(name))
                dialogTitle += " - " + name;
            return com.cydavik.kxusgui.g.b.b.a(shell, dialogTitle, instruction, prompt, isMasked);
        }

        @Override
        public String getPassphrase() {
            // No passphrase is ever supplied, even though promptPassphrase answers true.
            return null;
        }

        @Override
        public String getPassword() {
            // Returns whatever promptPassword stored through connectionInfo.c, or a value already
            // present in connectionInfo.
            return connectionInfo.g();
        }

        @Override
        public boolean promptPassphrase(final String message) {
            return true;
        }

        @Override
        public boolean promptPassword(final String message) {
            String password = null;
            // The dialog is shown only when no password is stored yet, so a stored one is reused
            // on later requests without asking again.
            if (connectionInfo.g() == null) {
                String title = getTitle();
                password = com.cydavik.kxusgui.g.b.b.a(shell, title, message, "Password", true);
                connectionInfo.c(password);
            }
            // Tells JSch whether a password is now available, so it is true only when
            // connectionInfo.g() is non-null after the optional prompt.
            return connectionInfo.g() != null;
        }

        @Override
        public boolean promptYesNo(final String message) {
            return n.d(shell, getTitle(), message);
        }

        @Override
        public void showMessage(final String message) {
            n.a(shell, getTitle(), message);
        }
    }

    /**
     * The UserInfo actually handed to JSch. Each callback is passed as a lambda to c.a, or to c.c
     * for the void showMessage, and the lambda forwards to the single DialogUserInfo.
     */
    private final class UiUserInfo implements UserInfo, UIKeyboardInteractive {

        private final DialogUserInfo dialog;

        private UiUserInfo() {
            dialog = new DialogUserInfo();
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name,
                String instruction, String[] prompt, boolean[] echo) {

            return c.a(() -> dialog.promptKeyboardInteractive(destination, name, instruction, prompt, echo));
        }

        @Override
        public String getPassphrase() {
            return c.a(() -> dialog.getPassphrase());
        }

        @Override
        public String getPassword() {
            return c.a(() -> dialog.getPassword());
        }

        @Override
        public boolean promptPassword(final String message) {
            return c.a(() -> dialog.promptPassword(message));
        }

        @Override
        public boolean promptPassphrase(String message) {
            return c.a(() -> dialog.promptPassphrase(message));
        }

        @Override
        public boolean promptYesNo(final String message) {
            return c.a(() -> dialog.promptYesNo(message));
        }

        @Override
        public void showMessage(String message) {
            c.c(() -> dialog.showMessage(message));
        }
    }

    /**
     * One instance serves the connect thread, and the error path uses its dialog field directly.
     */
    private final UiUserInfo userInfo = new UiUserInfo();

    /**
     * Created in open() and used by the connect thread, the dispose listener and the disposed
     * check in requestResize.
     */
    private JCTermSWT terminal;
    private final com.cydavik.kxusgui.f.b connectionInfo;
    /**
     * channel and connection are set only inside synchronized(this) in the connect thread, and
     * cleared under the same lock by the dispose listener.
     */
    private Channel channel = null;
    private Connection connection = null;
    /**
     * Set at the start of connect(), before any early return, so a cancelled username prompt or a
     * failed connection is never retried.
     */
    private boolean connectAttempted = false;
    /** Set on dispose; a channel connected after that is disconnected. */
    private boolean disposed = false;

    /**
     * Only stores its arguments; the shell and terminal are built in open().
     */
    public SshWindow(Display display, com.cydavik.kxusgui.f.b connectionInfo, Logger logger) {
        super(display, logger);
        this.connectionInfo = connectionInfo;
    }

    public void open() {
        try {
            // The window is application-modal.
            shell = new Shell(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);

            initWindow();
            shell.setText(getTitle());

            initLayout();

            /* our user interface */
            shell.setLayout(com.cydavik.kxusgui.g.d.f.a(1, 0, 0, 0));

            // The terminal gets a layout data of (1, 1) from f.a inside the shell's single-column
            // layout.
            terminal = new JCTermSWT(shell);
            terminal.setLayoutData(com.cydavik.kxusgui.g.d.f.a(1, 1));

            // The listener from f.b runs connect() later on the UI thread through asyncExec. It
            // skips the call if the shell is gone or an attempt has already started.
            shell.addShellListener(com.cydavik.kxusgui.g.d.f.b(event -> display.asyncExec(() -> {
                if (shell == null || shell.isDisposed() || connectAttempted) {
                    return;
                } else {
                    connect();
                }
            })));

            shell.addListener(SWT.Show, event -> {
                // The j.a(logger, display).b() call runs on each Show event, before the fallback
                // timer is armed.
                com.cydavik.kxusgui.g.d.j.a(logger, display).b();
                // connect anyway if no shell event has started the connection by then
                display.timerExec(3000, () -> {
                    if (shell == null || shell.isDisposed() || connectAttempted) {
                        return;
                    } else {
                        logger.log(Level.INFO, "Not yet connected to target after 3000 milliseconds!");
                        connect();
                    }
                });
            });

            shell.addDisposeListener(event -> {
                // Setting disposed under the same lock as the connect thread's handover means the
                // connect thread either sees the flag and disconnects its own channel, or has
                // already published it so it is torn down here.
                synchronized (this) {
                    disposed = true;
                    if (channel != null) {
                        channel.disconnect();
                        channel = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
                // The terminal is disposed after the lock is released, followed by base-class
                // cleanup and dispose handling.
                terminal.dispose();
                releaseResources();
                handleDispose(event);
            });
            shell.open();
        } catch (Exception ex) {
            // Any failure while building the window is logged as severe and then passed to
            // com.cydavik.kxusgui.a_2.e().
            logger.log(Level.SEVERE, "Exception in SWT main loop", ex);
            com.cydavik.kxusgui.a_2.e();
        }
    }

    @Override
    protected String[] getIconNames() {
        return ICON_NAMES;
    }

    private String getTitle() {
        // The target comes from o(), or from c() when the check on o() holds. If that check holds
        // for c() too, the translated "Not connected" is returned instead.
        String target = connectionInfo.o();
        if (com.cydavik.kxusgui.h.a.a(target))
            if (com.cydavik.kxusgui.h.a.a(connectionInfo.c()))
                return nn.pp.b.g.a("Not connected");
            else
                target = connectionInfo.c();

        // A username from f() is prefixed with "@"; for example, f() = "root" with target "host"
        // gives "SSH: root@host".
        if (!com.cydavik.kxusgui.h.a.a(connectionInfo.f()))
            target = connectionInfo.f() + "@" + target;

        return "SSH: " + target;
    }

    private void connect() {
        connectAttempted = true;
        // Without a value from connectionInfo.c() there is nothing to connect to, so the attempt
        // ends here, and connectAttempted still blocks later tries.
        if (com.cydavik.kxusgui.h.a.a(connectionInfo.c())) {
            // no target
            return;
        }
        if (com.cydavik.kxusgui.h.a.a(connectionInfo.f())) {
            String message = nn.pp.b.g.a("Please provide a username for the SSH session");
            String label = nn.pp.b.g.a("Username");
            String title = getTitle();

            // Runs on the UI thread, since connect() is only reached from asyncExec and timerExec
            // callbacks. An answer for which the check holds, such as a cancelled dialog, ends the
            // attempt.
            String username = com.cydavik.kxusgui.g.b.b.a(shell, title, message, label);
            if (com.cydavik.kxusgui.h.a.a(username)) {
                // cancelled
                return;
            }
            connectionInfo.b(username);
        }

        // The blocking session setup, channel connect and terminal start run off the UI thread.
        new Thread(() -> {
            try {
                // Session parameters come from f(), g(), c() and d() of connectionInfo, with
                // userInfo answering any prompts raised during authentication.
                Session session = JSchSession.getSession(
                        connectionInfo.f(),
                        connectionInfo.g(),
                        connectionInfo.c(),
                        connectionInfo.d(),
                        userInfo,
                        null).getSession();
                // Handed over under the dispose listener's lock; the streams are taken before connect,
                // so no early output is lost.
                final Channel shellChannel = session.openChannel("shell");
                final OutputStream output = shellChannel.getOutputStream();
                final InputStream input = shellChannel.getInputStream();
                shellChannel.connect();

                // Adapts the JSch channel to the terminal's Connection interface, exposing the
                // streams that were captured before connect().
                final Connection shellConnection = new Connection() {
                    @Override
                    public InputStream getInputStream() {
                        return input;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return output;
                    }

                    @Override
                    public void requestResize(Term term) {
                        // The pty is sized in characters and pixels; for example, 80 columns by 24
                        // rows with 8x16 cells gives 640x384 pixels.
                        int width = term.getColumnCount();
                        int height = term.getRowCount();
                        ((ChannelShell) channel).setPtySize(width, height, width * term.getCharWidth(), height * term.getCharHeight());
                    }

                    @Override
                    public void close() {
                        if (channel != null) {
                            channel.disconnect();
                        }
                    }
                };
                // Handover point matching the dispose listener's lock. If the window closed during
                // setup, the new channel is disconnected and nothing is published.
                synchronized (this) {
                    if (disposed) {
                        shellChannel.disconnect();
                        return;
                    }
                    channel = shellChannel;
                    connection = shellConnection;
                }
                // The terminal is started outside the lock with the local Connection.
                terminal.start(shellConnection);
            } catch (JSchException | IOException e) {
                // Failures are printed and shown while the window is open. The window stays open
                // with no session, and connectAttempted blocks any retry.
                e.printStackTrace();
                // The error is shown on the UI thread, and only while the shell is not disposed.
                display.asyncExec(() -> {
                    if (!shell.isDisposed()) {
                        userInfo.dialog.showMessage(e.getMessage());
                    }
                });
            }
        }).start();
    }
}
