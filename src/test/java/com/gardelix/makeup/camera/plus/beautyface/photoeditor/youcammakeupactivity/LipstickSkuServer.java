/*
 * Builds an HTTP server on a free loopback port that answers the SKU calls the launcher's sync
 * makes. For six guids it first prepares a one-entry zip with a lipstick pattern and palette and a
 * JSON product record whose content and image URLs point back at the server with the zip's MD5, so
 * downloads verify. The handler then routes by path: a known zip path returns its bytes, init
 * names the server's base as the API domain, getSkuTree lists four guids, getSkusByGuids returns
 * the records requested, and anything else answers status ERROR.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A local stand-in of the maker's SKU server for the launcher's sync: its lipstick SKU tree lists four
 * products of two brands (a-1, a-2, b-1, b-2), each with a content zip holding its makeup_template.xml
 * (SkuDownloadFileHandlers.TemplateHandler), so the products become ready in the app's SKU cache;
 * getSkusByGuids answers with the products its "guids" name (also t-3 and t-4, lipsticks of a third brand the tree leaves out).
 * {@code moreFields} adds JSON fields to a product (by guid); every request is logged to {@code requests}.
 */
public final class LipstickSkuServer {

    /**
     * No instances; start is the only entry point.
     */
    private LipstickSkuServer() {
    }

    /** Starts the server on 127.0.0.1; its base address is http://127.0.0.1:port. */
    public static HttpServer start(List<String> requests, Function<String, String> moreFields) throws Exception {
        // Port 0 lets the system choose a free port; the base URL is fixed before any record is
        // built, since every record embeds it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, byte[]> zips = new HashMap<>();
        Map<String, String> skus = new HashMap<>();
        // t-3 and t-4 get zips and records like the others but are left out of the tree, so they
        // are reachable only through getSkusByGuids.
        for (String guid : new String[]{"a-1", "a-2", "b-1", "b-2", "t-3", "t-4"}) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("makeup_template.xml"));
                out.write(("<template><pattern GUID=\"pt-" + guid + "\" BeautyMode=\"LIP_STICK\" SkuGUID=\"" + guid
                        + "\" ItemGUID=\"pt-" + guid + "\"/><palette GUID=\"pl-" + guid + "\" BeautyMode=\"LIP_STICK\" SkuGUID=\""
                        + guid + "\" ItemGUID=\"pl-" + guid + "\" ColorCount=\"1\"><color color=\"#C02040\"/></palette>"
                        + "<patternPalette PatternGUID=\"pt-" + guid + "\" PaletteGUID=\"pl-" + guid + "\"/></template>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            zips.put("/zip/" + guid, zip.toByteArray());
            // BigInteger with signum 1 reads the digest as a positive number and %032x pads it
            // back to 32 hex digits, so a digest starting with byte 0x0a keeps its leading "0a".
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
            // The brand letter is the guid's first character, e.g. "a-2" gives vendor and code
            // "Brand a"; moreFields' text goes in just before the closing brace, so it must be
            // empty or start with a comma.
            skus.put(guid, new StringBuilder().append("{\"skuGUID\":\"").append(guid).append("\",\"skuId\":\"")
                    .append(guid).append("\",\"type\":\"lipstick\",\"name\":\"Lip ").append(guid).append("\",\"vendor\":\"Brand ")
                    .append(guid.charAt(0)).append("\",\"code\":\"Brand ").append(guid.charAt(0)).append("\",\"contentZipUrl\":\"").append(base).append("/zip/").append(guid)
                    .append("\",\"contentZipMd5\":\"").append(md5).append("\",\"imageZipUrl\":\"").append(base)
                    .append("/zip/").append(guid).append("\",\"imageZipMd5\":\"").append(md5)
                    .append("\",\"entries\":[{\"guid\":\"pl-").append(guid).append("\"}]")
                    .append(moreFields.apply(guid)).append("}").toString());
        }
        server.createContext("/", exchange -> {
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // Logged as path, "?", body, "&" and query; a request without a query logs "null"
            // after the ampersand.
            requests.add(path + "?" + sent + "&" + exchange.getRequestURI().getQuery());
            // Checked in order: zip paths, then init, then the tree, then getSkusByGuids, else an
            // ERROR status.
            byte[] bytes = zips.containsKey(path) ? zips.get(path) : (path.equals("/service/V2/init")
                    ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\"}}"
                    : path.equals("/service/V2/getSkuTree") && sent.contains("&type=lipstick&")
                    ? "{\"status\":\"OK\",\"skus\":[{\"skuGUID\":\"a-1\"},{\"skuGUID\":\"a-2\"},{\"skuGUID\":\"b-1\"},{\"skuGUID\":\"b-2\"}]}"
                    : path.startsWith("/service/V2/getSkusByGuids") ? "{\"status\":\"OK\",\"skus\":[" + guids(sent + "&" + exchange.getRequestURI().getRawQuery())
                    .stream().filter(skus::containsKey).map(skus::get).collect(Collectors.joining(",")) + "]}"
                    : "{\"status\":\"ERROR\"}").getBytes(StandardCharsets.UTF_8);
            // Status 200 is sent for every path, including the ERROR body, with the exact byte
            // length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The SKUs a getSkusByGuids request names in its "guids" parameter. */
    private static List<String> guids(String params) {
        // The first guids parameter wins; its value is URL-decoded and split on commas; with none
        // the answer is an empty list.
        for (String param : params.split("&")) {
            if (param.startsWith("guids=")) {
                return Arrays.asList(URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8).split(","));
            }
        }
        return Collections.emptyList();
    }
}
