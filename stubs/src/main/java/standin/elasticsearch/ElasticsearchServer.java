/*
 * Stand-in for an Elasticsearch server: answers GET /_cluster/health on localhost for a cluster of
 * a given number of nodes holding indices with a given number of replicas.
 */
package standin.elasticsearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ElasticsearchServer {
  private final HttpServer server;

  public ElasticsearchServer(int port, int nodes, int replicas) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/_cluster/health", exchange -> {
      // Data nodes always equal all nodes here, and the body has only these fields, unlike
      // Elasticsearch, whose health response also reports shard counts and more.
      byte[] body = String.format("{\"cluster_name\":\"stand-in\",\"status\":\"%s\",\"number_of_nodes\":%d,\"number_of_data_nodes\":%d}",
          status(nodes, replicas), nodes, nodes).getBytes(StandardCharsets.UTF_8);
      int code = "GET".equals(exchange.getRequestMethod()) ? 200 : 405;
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  /**
   * Red with no node to hold the primaries, yellow when the replicas can't all be placed on nodes
   * other than their primary's, green otherwise.
   */
  static String status(int nodes, int replicas) {
    if (nodes <= 0) {
      return "red";
    }
    return replicas > nodes - 1 ? "yellow" : "green";
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * Arguments: port (0 for any free one), number of nodes, number of replicas per index.
   */
  public static void main(String[] args) throws IOException {
    ElasticsearchServer server = new ElasticsearchServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    System.out.println("Elasticsearch stand-in listening on http://localhost:" + server.getPort());
  }
}
