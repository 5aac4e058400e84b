package org.veltalio.widAC;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;
import widai.WidAIServer;

/**
 * The stand-in server with this plug-in loaded from the test class path as the server loads any
 * plug-in, and the WidAI stand-in beside it (or, without one, a widac.server-url nobody answers).
 */
final class Harness implements AutoCloseable {

    static final String KEY = "WIDAC-TEST-KEY";

    final StubServer server;
    final WidAIServer widai;
    final main plugin;
    final Path data;

    /** WidAI with room for every request, answering an evaluation interval of 50 ms. */
    static Harness start(Path root, String... settings) throws Exception {
        return start(root, new WidAIServer(0, root.resolve("widai"), 1000, 100, 50), settings);
    }

    /**
     * widai (not started yet) may be null. Each setting "name: value" replaces that line of the
     * shipped config.yml, e.g. "punishment: BAN".
     */
    static Harness start(Path root, WidAIServer widai, String... settings) throws Exception {
        return new Harness(root, widai, settings);
    }

    private Harness(Path root, WidAIServer widai, String... settings) throws Exception {
        this.widai = widai;
        int port;
        if (widai != null) {
            widai.start();
            port = widai.getPort();
        } else {
            try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        }
        String config;
        try (InputStream in = Harness.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        config = config.replace("http://203.0.113.10:8080", "http://127.0.0.1:" + port)
                .replace("license-key: ''", "license-key: '" + KEY + "'");
        for (String setting : settings) {
            String name = setting.substring(0, setting.indexOf(':'));
            config = config.replaceAll("(?m)^(\\s*)" + name + ":.*$", "$1" + setting);
        }
        data = root.resolve("plugins/WidAC");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), config);

        server = new StubServer(root);
        plugin = (main) server.loadPlugin(Harness.class.getClassLoader());
        server.enablePlugins();
    }

    /** Test code alone: the state a valid licence answer leaves, then main's own protection start. */
    Harness licensed() throws Exception {
        Field flag = main.class.getDeclaredField("licenseActive");
        flag.setAccessible(true);
        flag.set(plugin, true);
        Method start = main.class.getDeclaredMethod("startProtection");
        start.setAccessible(true);
        start.invoke(plugin);
        return this;
    }

    void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    /** Server ticks as fast as they run: scheduler time passes, the wall clock barely does. */
    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Ticks (50 ms apart) until a printed line contains text; false after maxTicks. */
    boolean await(String text, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks; i++) {
            if (count(text) > 0) return true;
            server.tick();
            Thread.sleep(50);
        }
        return count(text) > 0;
    }

    long count(String text) {
        return server.output().stream().filter(l -> l.contains(text)).count();
    }

    String out() {
        return String.join("\n", server.output());
    }

    @Override
    public void close() {
        server.stop();
        if (widai != null) widai.stop();
    }
}
