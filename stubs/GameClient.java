// Stand-in for the game client, an outside program: it only records how the launcher started it.
// It writes its arguments, on one line, to client-args.txt in its working directory, and prints them.
import java.io.FileWriter;
import java.io.IOException;

public class GameClient {

    public static void main(String[] args) throws IOException {
        String line = String.join(" ", args);
        try (FileWriter out = new FileWriter("client-args.txt")) {
            out.write(line + "\n");
        }
        System.out.println(line);
    }
}
