/*
 * Stand-in for the TN5250 terminal server (the vendor's own product, which cannot be had): a plain JDK HTTP
 * server on loopback holding one 24x80 screen. Every reply is the screen, 24 rows of 80 characters.
 *   POST /connect  body: host   clears the screen and shows "Connected to <host>"; cursor at row 2
 *   POST /type     body: text   writes the text at the cursor
 *   POST /key      body: enter (cursor to the next row), backspace or clear
 *   GET  /screen
 * Run: java -cp <classpath> torrotro.stubs.Tn5250Server [port]   (default 8421, the default tn5250.server)
 */
package torrotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Tn5250Server {
    public static final int ROWS = 24;
    public static final int COLUMNS = 80;

    private final char[][] screen = new char[ROWS][COLUMNS];
    private int cursor; // row * COLUMNS + column
    private final HttpServer server;

    public Tn5250Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        clear();
    }

    public static void main(String[] args) throws IOException {
        Tn5250Server terminal = new Tn5250Server(args.length > 0 ? Integer.parseInt(args[0]) : 8421);
        terminal.start();
        System.out.println("TN5250 stand-in at " + terminal.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int code = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/connect" -> {
                clear();
                type("Connected to " + body);
                cursor = COLUMNS;
            }
            case "/type" -> type(body);
            case "/key" -> {
                switch (body.toLowerCase()) {
                    case "enter" -> cursor = (cursor / COLUMNS + 1) % ROWS * COLUMNS;
                    case "backspace" -> {
                        cursor = Math.max(cursor - 1, 0);
                        screen[cursor / COLUMNS][cursor % COLUMNS] = ' ';
                    }
                    case "clear" -> clear();
                    default -> code = 400;
                }
            }
            case "/screen" -> { }
            default -> code = 404;
        }
        reply = (code == 200) ? screenText() : "Unknown request: " + exchange.getRequestURI().getPath() + " " + body;
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void clear() {
        for (char[] row : screen) {
            Arrays.fill(row, ' ');
        }
        cursor = 0;
    }

    private void type(String text) {
        for (char c : text.toCharArray()) {
            screen[cursor / COLUMNS][cursor % COLUMNS] = c;
            cursor = (cursor + 1) % (ROWS * COLUMNS);
        }
    }

    private String screenText() {
        StringBuilder sb = new StringBuilder();
        for (char[] row : screen) {
            sb.append(row).append('\n');
        }
        return sb.toString();
    }
}
