// Stand-in for the ad server, which cannot be had here. Serves, on 127.0.0.1, the bids of an
// inventory file (per slot id, a BidResponse in protobuf's JSON form, "{server}" standing for this
// server's own address), the files of a material folder, and records every other GET (tracking).
package com.open.ad.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.util.JsonFormat;
import com.open.ad.cloooud.core.YunMobi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdServerStub {
    // The same key as the SDK's CryptoUtil.
    private static final byte[] KEY = "cloooud-ad-key16".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final File materialDir;
    private final Map<String, YunMobi.BidResponse> inventory = new HashMap<>();
    private final List<String> recorded = new CopyOnWriteArrayList<>();
    private final List<String> bidRequests = new CopyOnWriteArrayList<>();

    private AdServerStub(HttpServer server, File materialDir) {
        this.server = server;
        this.materialDir = materialDir;
    }

    public static AdServerStub start(File inventoryJson, File materialDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AdServerStub stub = new AdServerStub(http, materialDir);
        String text = new String(Files.readAllBytes(inventoryJson.toPath()), StandardCharsets.UTF_8)
                .replace("{server}", stub.getBaseUrl());
        JsonObject slots = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> slot : slots.entrySet()) {
            YunMobi.BidResponse.Builder builder = YunMobi.BidResponse.newBuilder();
            JsonFormat.parser().merge(slot.getValue().toString(), builder);
            stub.inventory.put(slot.getKey(), builder.build());
        }
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getBidUrl() {
        return getBaseUrl() + "/bid";
    }

    public List<String> getRecorded() {
        return recorded;
    }

    public List<String> getBidRequests() {
        return bidRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/bid")) {
                String json = decrypt(readAll(exchange.getRequestBody()));
                bidRequests.add(json);
                JsonElement slotId = JsonParser.parseString(json).getAsJsonObject().get("slotId");
                YunMobi.BidResponse answer = slotId == null ? null : inventory.get(slotId.getAsString());
                if (answer == null) {
                    answer = YunMobi.BidResponse.getDefaultInstance();
                }
                answer(exchange, 200, "application/x-protobuf", answer.toByteArray());
            } else if (path.startsWith("/material/")) {
                File file = new File(materialDir, path.substring("/material/".length()));
                if (!file.isFile()) {
                    answer(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(file.getName());
                answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
            } else {
                recorded.add(query == null ? path : path + "?" + query);
                answer(exchange, 200, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String decrypt(byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII)));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
