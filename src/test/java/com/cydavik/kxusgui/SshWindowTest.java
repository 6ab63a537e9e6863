package com.cydavik.kxusgui;

import static org.junit.jupiter.api.Assertions.*;

import com.cydavik.kxusgui.g.SshWindow;
import com.jcraft.jcterm.JCTermSWT;
import java.io.*;
import java.lang.invoke.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.*;
import java.util.logging.Logger;
import org.apache.sshd.common.channel.*;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.channel.*;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/** Runs the program against an SSH server on 127.0.0.1 whose shell echoes; the user answers the dialogs. */
class SshWindowTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which port()
     * starts the first time it is called.
     */
    final SshServer server = SshServer.setUpDefaultServer();
    /**
     * Server threads add to this list while the test thread reads it, hence a copy-on-write list.
     */
    final List<String> passwords = new CopyOnWriteArrayList<>();
    /**
     * Standard error is redirected here in setUp so tests can check what the program printed.
     * tearDown restores the saved stream.
     */
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    final PrintStream stderr = System.err;
    /**
     * Holds columns, rows, pixel width and pixel height from the last window-change request. It is
     * volatile because server threads write it and until polls it from the test thread.
     */
    volatile int[] pty;
    volatile boolean channelClosed;
    Display display;

    @BeforeEach
    void setUp() {
        System.setErr(new PrintStream(err, true));
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // List.add always returns true, so every password is recorded and the && still checks it.
        // Only "secret" is accepted.
        server.setPasswordAuthenticator((user, password, session) -> passwords.add(password) && password.equals("secret"));
        // With this authenticator removed, the server offers password authentication alone unless
        // a test sets one again.
        server.setKeyboardInteractiveAuthenticator(null);
        // cat sends back whatever it reads, so keys typed in the terminal come back as output.
        server.setShellFactory(new ProcessShellFactory("cat", "cat"));
        server.setChannelFactories(List.of(new ChannelSessionFactory() {
            @Override
            public Channel createChannel(Session session) {
                return new ChannelSession() {
                    @Override
                    protected RequestHandler.Result handleWindowChangeParsed(int c, int r, int w, int h) throws IOException {
                        pty = new int[]{c, r, w, h};
                        return super.handleWindowChangeParsed(c, r, w, h);
                    }

                    @Override
                    public void handleClose() throws IOException {
                        // Set before the normal close handling so the tests can wait for the
                        // session's end.
                        channelClosed = true;
                        super.handleClose();
                    }
                };
            }
        }));
    }

    @AfterEach
    void tearDown() throws IOException {
        System.setErr(stderr);
        // true stops at once instead of waiting for open sessions to end.
        server.stop(true);
    }

    String port() throws IOException {
        // The port is read after start, once the server is bound.
        if (!server.isStarted()) server.start();
        return String.valueOf(server.getPort());
    }

    /** Runs the program on this thread while the user acts on another, then closes every window. */
    void run(Consumer<Shell> user, String... args) throws Exception {
        // The test thread calls Display.getDefault first, so it becomes the UI thread, and a_2.a
        // gets the same display from getDefault.
        display = Display.getDefault();
        // a_2.a blocks this thread in its event loop, so the user's steps run on a pool thread.
        Future<?> acting = CompletableFuture.runAsync(() -> {
            try {
                // syncCall waits until a_2.a's loop runs it, which happens after the window
                // opened, so shell 0 exists then.
                user.accept(ui(() -> display.getShells()[0]));
            } finally {
                // Disposing every shell leaves getShells empty, and that ends a_2.a's loop. Being
                // in finally, it runs even when an assertion fails.
                ui(() -> Arrays.stream(display.getShells()).forEach(Shell::dispose));
            }
        });
        a_2.a(args);
        // Rethrows a failure of the user's steps, wrapped in an ExecutionException, so the test
        // fails.
        acting.get();
    }

    static void until(BooleanSupplier condition) {
        // Checks every 50 ms and fails after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); pause(0.05)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static void pause(double seconds) {
        LockSupport.parkNanos((long) (seconds * 1e9));
    }

    <T> T ui(Supplier<T> supplier) {
        return display.syncCall(supplier::get);
    }

    void ui(Runnable runnable) {
        display.syncExec(runnable);
    }

    Shell dialog() {
        // Dialogs are the shells that have a parent. The program's window has none.
        return Arrays.stream(display.getShells()).filter(s -> s.getParent() != null).findFirst().orElse(null);
    }

    /** Fills in a dialog and presses the button; gives its title, labels and fields (_ plain, * masked). */
    String answer(String button, String... texts) {
        until(() -> ui(() -> dialog() != null));
        return ui(() -> {
            String seen = dialog().getText();
            Button pressed = null;
            int i = 0;
            for (Control control : dialog().getChildren()) {
                if (control instanceof Label label) seen += "|" + label.getText();
                if (control instanceof Text text) {
                    // An echo char of 0 means the field shows what is typed. Any other value means
                    // it is masked.
                    seen += text.getEchoChar() == 0 ? "|_" : "|*";
                    // texts are used in order, one per field. A dialog without fields needs none.
                    text.setText(texts[i++]);
                }
                if (control instanceof Button b && b.getText().equals(button)) pressed = b;
            }
            // Calls the button's listeners directly on the UI thread, like a click.
            pressed.notifyListeners(SWT.Selection, null);
            return seen;
        });
    }

    /** Accepts the host key and gives the password. */
    void logIn() {
        // A new server key is asked about first, then the password.
        answer("Yes");
        answer("OK", "secret");
        until(() -> pty != null);
    }

    @Test
    void titleNamesUserAndTargetElseHostElseNotConnectedAndIconsAreSet() throws Exception {
        // Each case is the expected title followed by the arguments. For example, host "", port 1,
        // user u and name box gives "SSH: u@box", an empty user drops "u@", a host alone gives the
        // host, and no arguments give "Not connected".
        for (String[] c : new String[][]{{"SSH: u@box", "", "1", "u", "box"}, {"SSH: box", "", "1", "", "box"},
                {"SSH: 127.0.0.1", "127.0.0.1"}, {"Not connected"}}) {
            run(window -> {
                assertEquals(c[0], ui(window::getText));
                assertEquals(List.of(16, 22, 24, 32, 48, 256), ui(() -> Arrays.stream(window.getImages()).map(i -> i.getBounds().width).toList()));
            }, Arrays.copyOfRange(c, 1, c.length));
        }
    }

    @Test
    void startOpensOneWindowThatConnectsOnceToTheTargetAndNeverWithoutHost() throws Exception {
        for (String[] args : new String[][]{{"127.0.0.1", port(), "u"}, {}}) {
            run(window -> {
                pause(3.5);
                // With a host, the second shell is the host-key question. Without one, only the
                // window is open.
                assertEquals(args.length > 0 ? 2 : 1, ui(() -> display.getShells().length));
                assertEquals(args.length > 0 ? 1 : 0, server.getActiveSessions().size());
            }, args);
        }
    }

    @Test
    void asksForAMissingUsernameAndConnectsWithoutNone() throws Exception {
        run(window -> {
            assertEquals("SSH: 127.0.0.1|Please provide a username for the SSH session|Username|_", answer("OK", "alice"));
            // Refusing the host key is followed by a message that the next line dismisses.
            assertTrue(answer("No").startsWith("SSH: alice@127.0.0.1|The authenticity of host"));
            answer("OK");
        }, "127.0.0.1", port());
        for (String button : new String[]{"OK", "Cancel"}) {
            run(window -> {
                // Whether the username is empty or cancelled, no further dialog and no session may
                // follow.
                answer(button, "");
                pause(1);
                assertNull(ui(this::dialog));
                assertTrue(server.getActiveSessions().isEmpty());
            }, "127.0.0.1", port());
        }
    }

    @Test
    void asksForThePasswordMaskedAndReusesAStoredOne() throws Exception {
        String port = port();
        run(window -> {
            answer("Yes");
            // The password label names user, host and port, and the field is masked.
            assertEquals("SSH: u@127.0.0.1|Password for u@127.0.0.1:" + port + "|Password|*", answer("OK", "secret"));
            until(() -> pty != null);
        }, "127.0.0.1", port, "u");
        // the host key is known now, so the password is the first question
        run(window -> {
            // The host key was accepted in the run above, so the password comes first here.
            answer("OK", "wrong");
            assertTrue(answer("OK").startsWith("SSH: v@127.0.0.1|Auth fail"));
        }, "127.0.0.1", port, "v");
        // The first entry is "secret" from the first run. More than two entries, all "wrong" after
        // it, show that the single answer was sent again without another question.
        assertTrue(passwords.size() > 2 && passwords.stream().skip(1).allMatch("wrong"::equals), passwords.toString());
    }

    @Test
    void keyboardInteractiveAsksThePromptsInOneDialog() throws Exception {
        // With keyboard-interactive offered, the server's prompt text and echo flag shape the
        // dialog.
        server.setKeyboardInteractiveAuthenticator(DefaultKeyboardInteractiveAuthenticator.INSTANCE);
        run(window -> {
            answer("Yes");
            // The prompt appears as the field label and is masked, and the title gains the
            // server's instruction.
            assertEquals("SSH: u@127.0.0.1 - Password authentication|Password: |*", answer("OK", "secret"));
            until(() -> pty != null);
        }, "127.0.0.1", port(), "u");
    }

    @Test
    void asksAboutTheHostKeyAndShowsServerMessages() throws Exception {
        // The banner is expected as an OK message right after the host-key question.
        CoreModuleProperties.WELCOME_BANNER.set(server, "Welcome here");
        String port = port();
        run(window -> {
            assertTrue(answer("Yes").startsWith("SSH: u@127.0.0.1|The authenticity of host '[127.0.0.1]:" + port + "'"));
            assertEquals("SSH: u@127.0.0.1|Welcome here", answer("OK"));
            // Cancelling the password is followed by a message that is dismissed with OK.
            answer("Cancel", "");
            answer("OK");
        }, "127.0.0.1", port, "u");
    }

    @Test
    void remoteShellShowsOutputTakesKeysAndFollowsTheSize() throws Exception {
        // A private lookup reads the stub terminal's screen array to see what it drew.
        VarHandle screen = MethodHandles.privateLookupIn(JCTermSWT.class, MethodHandles.lookup())
                .findVarHandle(JCTermSWT.class, "screen", char[][].class);
        run(window -> {
            logIn();
            JCTermSWT term = (JCTermSWT) ui(() -> window.getChildren()[0]);
            // Each character goes to the terminal as a KeyDown event, with "\r" as the enter key
            // code.
            ui(() -> "ls\r".chars().forEach(c -> {
                Event key = new Event();
                key.character = (char) c;
                key.keyCode = c;
                term.notifyListeners(SWT.KeyDown, key);
            }));
            // Waits until the first screen row shows the typed command.
            until(() -> ui(() -> new String(((char[][]) screen.get(term))[0]).startsWith("ls ")));
            ui(() -> window.setSize(500, 300));
            // Read after the resize, these are the values the server's last window-change must
            // match.
            int[] size = ui(() -> new int[]{term.getColumnCount(), term.getRowCount(),
                    term.getColumnCount() * term.getCharWidth(), term.getRowCount() * term.getCharHeight()});
            until(() -> Arrays.equals(pty, size));
        }, "127.0.0.1", port(), "u");
    }

    @Test
    void closingEndsTheSessionReleasesTheIconsAndEndsTheProgram() throws Exception {
        List<Image> icons = new ArrayList<>();
        run(window -> {
            logIn();
            icons.addAll(ui(() -> List.of(window.getImages())));
        }, "127.0.0.1", port(), "u");
        // The session ends only after run disposed the windows, and by then the icons must be
        // disposed too.
        until(() -> channelClosed);
        assertTrue(icons.stream().allMatch(Image::isDisposed));
        channelClosed = false;
        // closed while the shell channel opens
        run(window -> answer("OK", "secret"), "127.0.0.1", port(), "w");
        until(() -> channelClosed);
    }

    @Test
    void failedConnectionIsShownAndPrintedAndTheWindowStaysOpen() throws Exception {
        run(window -> {
            // Nothing listens on port 1, so the connection is refused, and the message shows the
            // reason.
            assertTrue(answer("OK").endsWith("Connection refused"));
            assertTrue(err.toString().contains("Connection refused"));
            assertFalse(ui(window::isDisposed));
        }, "127.0.0.1", "1", "u");
    }

    @Test
    void failureWhileOpeningIsLoggedAndEndsTheProgram() throws Exception {
        // A separate JVM with the same classpath runs main below, so its exit can't end this test
        // run.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                getClass().getName()).redirectErrorStream(true).start();
        String output = new String(java.getInputStream().readAllBytes());
        // The expected exit status is 1, and the output is shown if the assertion fails.
        assertEquals(1, java.waitFor(), output);
        assertTrue(output.contains("SEVERE: Exception in SWT main loop"), output);
    }

    /** Opens a window on a display that is gone already. */
    public static void main(String[] args) {
        // The display is disposed before the window opens, so opening fails.
        Display display = new Display();
        display.dispose();
        new SshWindow(display, new com.cydavik.kxusgui.f.b("127.0.0.1", 22, "u", null), Logger.getLogger("kxusgui")).open();
    }
}
