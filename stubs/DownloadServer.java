// Stand-in for the game's download server, an outside program. Serves, on 127.0.0.1, client.version
// (the version number it is given) and the client jar (the stand-in client of GameClient.java, compiled
// and packed at start); anything else is 404. Run from the project's folder:
//   java stubs/DownloadServer.java <port> <version>
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        byte[] version = (args[1] + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] jar = clientJar();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/client.version")) {
                send(exchange, 200, version);
            } else if (path.endsWith("/AbyssalPs.jar")) {
                send(exchange, 200, jar);
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("Serving version " + args[1] + " on http://127.0.0.1:" + port + "/download/");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] clientJar() throws IOException {
        Path classes = Files.createTempDirectory("client");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "stubs/GameClient.java") != 0) {
            throw new IOException("stubs/GameClient.java does not compile");
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "GameClient");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            jar.putNextEntry(new JarEntry("GameClient.class"));
            jar.write(Files.readAllBytes(classes.resolve("GameClient.class")));
        }
        return bytes.toByteArray();
    }
}
