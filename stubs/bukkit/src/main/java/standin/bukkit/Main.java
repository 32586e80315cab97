// Stand-in Minecraft server (not the real one): java -jar bukkit-standin.jar <plugin jar or classes folder>...
// Plugins keep their data under ./plugins/<name>/; console lines are read from standard input.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Server server = new Server(new File("."));
        File[] plugins = new File[args.length];
        for (int i = 0; i < args.length; i++) {
            plugins[i] = new File(args[i]);
        }
        server.load(plugins);
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) {
                server.line(line);
            }
        }
        server.stop();
    }
}
