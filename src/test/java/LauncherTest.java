/*
 * Runs Launcher.main inside the test JVM with user.home set to a new temporary folder and
 * launcher.url set to a local port where nothing listens. It then polls the open frames on the
 * event thread until the Launcher window's status label starts with "FAILED: " or a minute passes.
 * Finally it checks the window's size and undecorated style, that no AbyssalPs.jar was written
 * under the home folder, and that getNewestVersion gives -1. Both properties are set before main
 * is called. UpdateAndLaunchTest reuses freePort.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** Jobs 1 and 5 in this JVM: the window opens, and a download from nowhere fails. */
public class LauncherTest {

    /**
     * Binding to port 0 makes the system choose an unused port, and the socket is closed on
     * return. The number is free only at that moment, so another process could take it before a
     * test uses it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static JLabel findStatus(Container container) {
        for (Component c : container.getComponents()) {
            // The status label is recognised as the first label with no icon. Null means it is not
            // built yet, and the polling loop keeps waiting.
            if (c instanceof JLabel && ((JLabel) c).getIcon() == null) {
                return (JLabel) c;
            }
        }
        return null;
    }

    @Test
    public void startsAndShowsFailureWhenNothingAnswers() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("launcher.url", "http://127.0.0.1:" + freePort() + "/download/");

        Launcher.main(new String[] {"arg"});

        // One-element arrays let the event-thread lambda write its results back, because lambdas
        // may capture only effectively final locals.
        JFrame[] launcher = new JFrame[1];
        JLabel[] status = new JLabel[1];
        long end = System.currentTimeMillis() + 60000;
        // Polls every 100 ms and stops at the first failure text or after 60000 ms.
        while (System.currentTimeMillis() < end && (status[0] == null || !status[0].getText().startsWith("FAILED: "))) {
            Thread.sleep(100);
            // On the event thread, which builds the window, so it is never caught half built.
            EventQueue.invokeAndWait(() -> {
                for (Frame frame : Frame.getFrames()) {
                    if (frame instanceof Launcher) {
                        launcher[0] = (JFrame) frame;
                        status[0] = findStatus(launcher[0].getContentPane());
                    }
                }
            });
        }
        assertTrue(status[0].getText(), status[0].getText().startsWith("FAILED: "));
        assertTrue(launcher[0].isUndecorated());
        assertEquals(200, launcher[0].getWidth());
        assertEquals(275, launcher[0].getHeight());
        assertFalse(new File(home, "AbyssalPs/AbyssalPs.jar").exists());
        assertEquals(-1, Launcher.getNewestVersion());
    }
}
