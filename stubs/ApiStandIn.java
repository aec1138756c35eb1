// Stand-in for the two servers behind R.string.mobile_api and R.string.selrilia_api (the mobile API
// and the now-playing API), which can't be had here. It serves the four requests of service/Api
// from a data folder, whose files it reads on each request:
//   <app_id>/app.properties          key=… and status=… of the app
//   <app_id>/config.json             the app's config (react/android); lastmod's date is when it last changed
//   <app_id>/titles/<flux_id>.json   what a radio plays now: {"title":…,"artist":…,"image":…}
//   <app_id>/covers.tsv              the cover table: artist, title and cover URL, tab-separated, one a line
// Run: java stubs/ApiStandIn.java [port [data folder]] (defaults: 8765, the port the strings name, and stubs/sample).
package com.selrilia.hitmaghreb.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ApiStandIn {

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, Path.of(args.length > 1 ? args[1] : "stubs/sample"));
  }

  public static HttpServer start(int port, Path data) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      int status = 200;
      String body;
      try {
        body = answer(data, exchange.getRequestURI());
        if (body == null) {
          status = 404;
          body = "{\"error\":\"unknown app, wrong key or unknown request\"}";
        }
      } catch (IOException e) {
        status = 500;
        body = "{\"error\":" + quote(e.toString()) + "}";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  /** The answer's body, or null for an unknown app, a wrong key or an unknown request. */
  private static String answer(Path data, URI uri) throws IOException {
    Map<String, String> query = new HashMap<>();
    if (uri.getRawQuery() != null) {
      for (String pair : uri.getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    String[] path = uri.getPath().split("/");
    if (path.length >= 4 && path[1].equals("app")) {
      Path app = data.resolve(path[2]);
      Properties settings = new Properties();
      if (!Files.exists(app.resolve("app.properties"))) {
        return null;
      }
      try (var in = Files.newBufferedReader(app.resolve("app.properties"))) {
        settings.load(in);
      }
      if (!settings.getProperty("key", "").equals(query.get("key"))) {
        return null;
      }
      Path config = app.resolve("config.json");
      if (uri.getPath().endsWith("/lastmod")) {
        return "{\"status\":" + quote(settings.getProperty("status", "")) + ",\"date\":"
            + quote(Files.getLastModifiedTime(config).toInstant().toString()) + "}";
      }
      if (uri.getPath().endsWith("/react/android")) {
        return Files.readString(config);
      }
      return null;
    }
    Path app = data.resolve(query.getOrDefault("appid", ""));
    String radio = query.getOrDefault("flux_id", "");
    if (uri.getPath().equals("/getcurrenttitle")) {
      Path title = app.resolve("titles").resolve(radio + ".json");
      return Files.exists(title)
          ? "{\"code\":\"success\",\"results\":" + Files.readString(title) + "}"
          : "{\"code\":\"unknown_flux\"}";
    }
    if (uri.getPath().equals("/getcover")) {
      Path covers = app.resolve("covers.tsv");
      if (Files.exists(covers)) {
        for (String line : Files.readAllLines(covers)) {
          String[] row = line.split("\t");
          if (row.length == 3 && row[0].equals(query.get("artist")) && row[1].equals(query.get("title"))) {
            return "{\"code\":\"success\",\"results\":" + quote(row[2]) + "}";
          }
        }
      }
      return "{\"code\":\"no_cover\"}";
    }
    return null;
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
