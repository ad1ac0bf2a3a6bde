/*
 * Runs the compiled Launcher from target/classes as its own java process, the way a user starts
 * it, against a server process started from stubs/DownloadServer.java with a chosen version
 * number. Each test gets a fresh temporary home, and its AbyssalPs folder is the cache. The calls
 * go in this order: emptyHome picks the port and folders, startServer starts the server and waits
 * until client.version answers, launch runs Launcher and requires exit code 0, and clientArgs
 * waits for the client-args.txt that the started client writes. The relative paths stubs/ and
 * target/classes require the project folder as the working directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 4: the launcher run as a user runs it, against the stand-ins of stubs/. */
public class UpdateAndLaunchTest {

    /**
     * The java executable of the JVM running the tests, so every child process uses the same Java.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    private int port;
    private String url;
    private File home;
    private File cache;
    private Process server;

    @Before
    public void emptyHome() throws Exception {
        port = LauncherTest.freePort();
        url = "http://127.0.0.1:" + port + "/download/";
        home = Files.createTempDirectory("home").toFile();
        // The cache folder is only named here; only fetchesTheJarAgainWhenTheServerIsNewer creates
        // it beforehand.
        cache = new File(home, "AbyssalPs");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private void startServer(int version) throws Exception {
        // Java's single-source-file mode runs DownloadServer.java without a separate compile step.
        // inheritIO sends its output to the test log.
        server = new ProcessBuilder(JAVA, "stubs/DownloadServer.java", "" + port, "" + version).inheritIO().start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Any stream that opens proves the server answers, so it is closed unread. Failures
            // retry every 200 ms, and after 60 s the last exception is thrown.
            try (InputStream in = new URL(url + "client.version").openStream()) {
                return;
            } catch (Exception ex) {
                if (System.currentTimeMillis() > end) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    private void launch(String... args) throws Exception {
        // Six fixed entries come first, then the caller's arguments: launch("one", "two") builds
        // eight entries ending "Launcher", "one", "two".
        String[] cmd = new String[6 + args.length];
        cmd[0] = JAVA;
        cmd[1] = "-Duser.home=" + home;
        cmd[2] = "-Dlauncher.url=" + url;
        cmd[3] = "-cp";
        cmd[4] = "target/classes";
        cmd[5] = "Launcher";
        System.arraycopy(args, 0, cmd, 6, args.length);
        Process launcher = new ProcessBuilder(cmd).inheritIO().start();
        // waitFor returns false if 120 s pass first.
        assertTrue(launcher.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
    }

    private String clientArgs() throws Exception {
        File file = new File(cache, "client-args.txt");
        long end = System.currentTimeMillis() + 60000;
        // length() is 0 while the file is missing, which covers a client that writes after the
        // launcher process has ended. If it is still missing after 60 s, read throws.
        while (file.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return read("client-args.txt");
    }

    private String read(String name) throws Exception {
        // trim drops the newline that the client writes after its arguments.
        return new String(Files.readAllBytes(new File(cache, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void downloadsIntoEmptyCacheAndLaunches() throws Exception {
        startServer(3);
        launch("one", "two");
        assertEquals("3", read("clientversion.dat"));
        assertEquals("launcher one two", clientArgs());
    }

    @Test
    public void fetchesTheJarAgainWhenTheServerIsNewer() throws Exception {
        cache.mkdir();
        // The cached jar holds bytes that are not a jar, and its recorded version 3 is below the
        // server's 4. Passing therefore needs a fresh download.
        Files.write(new File(cache, "AbyssalPs.jar").toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(cache, "clientversion.dat").toPath(), "3".getBytes(StandardCharsets.UTF_8));
        startServer(4);
        launch("x");
        assertEquals("4", read("clientversion.dat"));
        assertEquals("launcher x", clientArgs());
    }

    @Test
    public void launchesTheCachedClientWhenNoServerAnswers() throws Exception {
        startServer(3);
        launch();
        clientArgs();
        // Waiting for the server to exit guarantees that the second launch finds nothing listening
        // on the port.
        server.destroy();
        server.waitFor();
        byte[] jar = Files.readAllBytes(new File(cache, "AbyssalPs.jar").toPath());
        // Deleting the first run's file makes clientArgs wait for the offline run's own output.
        new File(cache, "client-args.txt").delete();
        launch("offline");
        assertEquals("3", read("clientversion.dat"));
        assertArrayEquals(jar, Files.readAllBytes(new File(cache, "AbyssalPs.jar").toPath()));
        assertEquals("launcher offline", clientArgs());
    }
}
