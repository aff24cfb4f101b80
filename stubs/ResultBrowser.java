/*
 * Stand-in for the online result browser, which can't be had here: a small HTTP server on this
 * machine's loopback that stores each result POSTed to /upload and answers with its URL; a GET on
 * that URL returns the stored result. The native stand-in (stubs/geekbench.c) uploads to it.
 * Start: java stubs/ResultBrowser.java [port]   (default: $RESULT_BROWSER_PORT, else 8765)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ResultBrowser {

  private final HttpServer server_;
  private final List<String> results_ = new ArrayList<>();

  public ResultBrowser(int port) throws IOException {
    server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server_.createContext("/upload", this::upload);
    server_.createContext("/results/", this::result);
    server_.start();
  }

  public static int defaultPort() {
    String port = System.getenv("RESULT_BROWSER_PORT");
    return port == null || port.isEmpty() ? 8765 : Integer.parseInt(port);
  }

  public void stop() {
    server_.stop(0);
  }

  private void upload(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")) {
      answer(exchange, 405, "text/plain", "POST a result\n");
      return;
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int id;
    synchronized (results_) {
      results_.add(body);
      id = results_.size();
    }
    String host = exchange.getRequestHeaders().getFirst("Host");
    if (host == null)
      host = "localhost:" + server_.getAddress().getPort();
    answer(exchange, 200, "text/plain", "http://" + host + "/results/" + id + "\n");
  }

  private void result(HttpExchange exchange) throws IOException {
    String id = exchange.getRequestURI().getPath().substring("/results/".length());
    String body = null;
    synchronized (results_) {
      if (id.matches("[0-9]{1,9}") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= results_.size())
        body = results_.get(Integer.parseInt(id) - 1);
    }
    if (body == null)
      answer(exchange, 404, "text/plain", "No such result\n");
    else
      answer(exchange, 200, "application/json", body);
  }

  private static void answer(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort();
    new ResultBrowser(port);
    System.out.println("Result browser listening on http://localhost:" + port);
  }
}
