package com.velleFen.vbestiary;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in server, started with README's start command (stubs/start) in a server
 * folder of the test's own, driven through its console.
 */
final class ServerConsole implements AutoCloseable {
    static final Path PROJECT = Path.of(System.getProperty("project.dir", "."));
    private static final long TIMEOUT_MILLIS = 60_000;

    private final Process process;
    private final Writer input;
    private final StringBuffer output = new StringBuffer();

    private ServerConsole(Path folder, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(PROJECT.resolve("stubs/start").toString(), folder.toString()));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static ServerConsole start(Path folder, String... options) throws IOException {
        return new ServerConsole(folder, options);
    }

    /** Starts the server, types the lines, stops it and returns everything it printed. */
    static String run(Path folder, String... lines) throws IOException {
        try (ServerConsole console = start(folder)) {
            return console.send(lines).stop();
        }
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /** Asserts that the output holds the parts, each after the one before. */
    static void assertInOrder(String output, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = output.indexOf(part, from);
            assertTrue(at >= 0, "No \"" + part + "\" after position " + from + " in:\n" + output);
            from = at + part.length();
        }
    }

    ServerConsole send(String... lines) throws IOException {
        for (String line : lines) input.write(line + "\n");
        input.flush();
        return this;
    }

    /** Waits until the output holds the text, and returns the output so far. */
    String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (output.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end || !process.isAlive() && output.indexOf(text) < 0) {
                fail("No \"" + text + "\" in the server's output:\n" + output);
            }
            Thread.sleep(20);
        }
        return output.toString();
    }

    /** Types "stop", waits for the server to end and returns all it printed. */
    String stop() throws IOException {
        send("stop");
        input.close();
        try {
            if (!process.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) fail("The server did not stop:\n" + output);
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return output.toString();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
