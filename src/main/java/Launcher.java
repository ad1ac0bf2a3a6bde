/*
 * Shows a small undecorated splash window, then on a background thread compares a locally stored
 * client version number with one read from a server. When the local copy is older or the jar is
 * missing, it downloads the client jar into a cache folder under the user's home directory, then
 * starts that jar as a separate Java process and exits. main stores the command-line arguments and
 * the Java executable path in static fields that launchClient reads later. Worker-thread code
 * changes the window only through setStatus and setProgress, which queue the changes on the event
 * thread.
 */
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class Launcher extends JFrame {

    private static final long serialVersionUID = -4796392158436621989L;
    private static final String CACHE_DIRECTORY = System.getProperty("user.home") + File.separator + "AbyssalPs" + File.separator;
    private static final String CLIENT_PATH = CACHE_DIRECTORY + "AbyssalPs.jar";
    /**
     * Can be overridden with the launcher.url system property; the value needs a trailing slash
     * because file names are appended directly.
     */
    private static final String DOWNLOAD_URL = System.getProperty("launcher.url", "https://game-server.example/download/");
    private static final String JAR_URL = DOWNLOAD_URL + "AbyssalPs.jar";
    private static final String VERSION_URL = DOWNLOAD_URL + "client.version";
    private static final BufferedImage ICON = loadImageResource("launcher-logo.png");
    private static final ImageIcon RUNEREALM = new ImageIcon(loadImageResource("launcher-logo.png"));
    private static final Color LIGHT = new Color(0xFF7600);
    private static final Color DARK = new Color(0x4C0D03);
    private static final Color BACKGROUND = new Color(0x222222);
    private final JLabel status = new JLabel("Preparing", SwingConstants.CENTER);
    private final JPanel progressFront = new JPanel();
    /**
     * Stay at these defaults until main replaces them.
     */
    private static String[] launchArgs = new String[0];
    private static String javaPath = "java";

    public static void main(String[] args) {
        launchArgs = args;
        javaPath = getJavaRuntime();
        // Set before the worker thread opens any URL connection, so those connections are made
        // over IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // The window is built on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new Launcher();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null when ImageIO reports an IOException.
     */
    private static BufferedImage loadImageResource(String path) {
        try {
            return ImageIO.read(Launcher.class.getClassLoader().getResourceAsStream(path));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * mkdir creates only the last folder level, which is enough here because user.home already
     * exists; the same constant path is returned either way.
     */
    private static String findcachedir() {
        File cacheDirectory = new File(CACHE_DIRECTORY);
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdir();
        }
        return CACHE_DIRECTORY;
    }

    /**
     * Prefers the java binary of the running JVM, e.g. java.home/bin/java.exe on Windows; if that
     * file is absent, falls back to plain "java" found through PATH.
     */
    private static String getJavaRuntime() {
        String os = System.getProperty("os.name");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + ((os != null && os.toLowerCase(Locale.ENGLISH).startsWith("windows")) ? "java.exe" : "java");
        return !new File(java).isFile() ? "java" : java;
    }

    public Launcher() {
        setTitle("Abyssal-Ps Launcher - Please wait");
        setIconImage(ICON);
        setUndecorated(true);
        setResizable(false);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setBounds(100, 100, 200, 275);
        setLocationRelativeTo(null);
        JPanel contentPane = new JPanel();
        contentPane.setBackground(BACKGROUND);
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        // With no layout manager, every component is placed by its own setBounds.
        contentPane.setLayout(null);
        setContentPane(contentPane);

        JLabel logo = new JLabel(RUNEREALM, SwingConstants.CENTER);
        logo.setBounds(40, 15, 120, 170);
        contentPane.add(logo);

        status.setForeground(Color.LIGHT_GRAY);
        status.setBounds(0, 200, 200, 20);
        contentPane.add(status);

        progressFront.setBackground(LIGHT);
        progressFront.setBorder(null);
        progressFront.setLayout(null);
        // Starts zero pixels wide; setProgress widens it.
        progressFront.setBounds(0, 230, 0, 17);
        // Added before the dark track, so it has a lower index and is painted above it.
        contentPane.add(progressFront);

        JPanel progressBack = new JPanel();
        progressBack.setBackground(DARK);
        progressBack.setBorder(null);
        progressBack.setLayout(null);
        progressBack.setBounds(0, 230, 200, 17);
        contentPane.add(progressBack);

        setVisible(true);

        // Checking and downloading run off the event thread so the window keeps repainting; the
        // short pause lets it appear first.
        new Thread(() -> {
            sleep(100);
            checkClientVersions();
        }).start();
    }

    private void setStatus(String message) {
        EventQueue.invokeLater(() -> status.setText(message));
    }

    private void setProgress(int progress) {
        // Doubling maps 0–100 onto the 200-pixel window width, e.g. 50 gives a 100-pixel bar.
        EventQueue.invokeLater(() -> progressFront.setBounds(0, 230, 2 * progress, 17));
    }

    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    private void handleException(String error) {
        setStatus("FAILED: " + error);
    }

    /**
     * Yields 0 when the file is missing, empty or unparseable, so any positive server version
     * forces a download.
     */
    private static int getCurrentVersion() {
        int version = 0;
        File file = new File(findcachedir() + "clientversion.dat");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            version = Integer.parseInt(br.readLine());
        } catch (Exception ignored) {
        }
        return version;
    }

    /**
     * Returns -1 on any failure, such as an unreachable server or non-numeric content.
     */
    public static int getNewestVersion() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new URL(VERSION_URL).openStream()));
            int ver = Integer.parseInt(br.readLine());
            br.close();
            return ver;
        } catch (Exception ex) {
            return -1;
        }
    }

    public void checkClientVersions() {
        System.out.println("Checking client versions");
        setStatus("Checking versions");
        setProgress(10);
        sleep(100);

        int current = getCurrentVersion();
        int newest = getNewestVersion();
        boolean launch = true;
        // When the server can't be reached, newest is -1, so an existing jar is launched as is and
        // a missing one still triggers a download attempt.
        if (current < newest) {
            System.out.println("[CLIENT OUT OF DATE] Current version: " + current + ", latest: " + newest);
            setStatus("Client out of date, updating..");
            setProgress(20);
            launch = downloadClient("" + newest);
        } else {
            File client = new File(CLIENT_PATH);
            if (!client.exists()) {
                System.out.println("[CLIENT JAR NOT FOUND] Current version: " + current + ", latest: " + newest);
                setStatus("Client not found, downloading..");
                setProgress(20);
                launch = downloadClient("" + newest);
            }
        }
        // launch is false only after a failed download, which leaves the FAILED message showing
        // and the window open.
        if (launch) {
            setStatus("Client up-to-date, launching..");
            setProgress(100);
            sleep(300);
            launchClient();
        }
    }

    private boolean downloadClient(String latest) {
        System.out.println("Dowloading client: " + latest);
        File client = new File(CLIENT_PATH);
        // Opening the output truncates any existing jar before the connection is made; the catch
        // deletes the file so a partial jar is not kept, and the next run sees it missing and
        // downloads again.
        try (OutputStream out = new FileOutputStream(client)) {
            URLConnection conn = new URL(JAR_URL).openConnection();
            try (InputStream in = conn.getInputStream()) {
                long max = conn.getContentLength();
                long curr = 0;
                byte[] b = new byte[1024];
                int len;
                while ((len = in.read(b, 0, b.length)) > -1) {
                    out.write(b, 0, len);
                    curr += len;
                    // getContentLength gives -1 when the length is unknown, so the percentage then
                    // stays 0. The product is computed in long, e.g. 512 of 2048 KiB gives 25.
                    int perc = max > 0 ? (int) (curr * 100 / max) : 0;
                    setStatus("Updating client - " + perc + "%");
                    setProgress(perc);
                }
                out.flush();
            }
            // The version is recorded only after the whole jar has been copied, so an interrupted
            // download never marks the new version as installed.
            File version = new File(findcachedir() + "clientversion.dat");
            try (FileWriter f = new FileWriter(version)) {
                f.write(latest);
            }
            sleep(100);
        } catch (Exception ex) {
            handleException(ex.getLocalizedMessage());
            client.delete();
            return false;
        }
        return true;
    }

    private void launchClient() {
        System.out.println("Launching JAVA: " + javaPath);
        int argsLength = launchArgs == null ? 0 : launchArgs.length;
        // Builds "java -jar <jar> launcher" followed by the launcher's own arguments; two
        // arguments give a six-element command.
        String[] cmd = new String[4 + argsLength];
        cmd[0] = javaPath;
        cmd[1] = "-jar";
        cmd[2] = CLIENT_PATH;
        cmd[3] = "launcher";
        for (int i = 0; i < argsLength; i++) {
            cmd[4 + i] = launchArgs[i]; // for the client
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The client runs with the cache folder as its working directory.
        pb.directory(new File(findcachedir()));
        try {
            pb.start();
            // The launcher exits right after the client process starts; the client keeps running
            // on its own.
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
            handleException(ex.getLocalizedMessage());
        }
    }
}
