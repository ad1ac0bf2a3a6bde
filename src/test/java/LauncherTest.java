import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** Jobs 1 and 5 in this JVM: the window opens, and a download from nowhere fails. */
public class LauncherTest {

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static JLabel findStatus(Container container) {
        for (Component c : container.getComponents()) {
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

        JFrame launcher = null;
        JLabel status = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (status == null || !status.getText().startsWith("FAILED: "))) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof Launcher) {
                    launcher = (JFrame) frame;
                    status = findStatus(launcher.getContentPane());
                }
            }
        }
        assertTrue(status.getText(), status.getText().startsWith("FAILED: "));
        assertTrue(launcher.isUndecorated());
        assertEquals(200, launcher.getWidth());
        assertEquals(275, launcher.getHeight());
        assertFalse(new File(home, "AbyssalPs/AbyssalPs.jar").exists());
        assertEquals(-1, Launcher.getNewestVersion());
    }
}
