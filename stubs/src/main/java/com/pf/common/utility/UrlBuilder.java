// Replaces the maker's common library (com.pf.common.utility.UrlBuilder): a URL with query parameters and optional multipart files.
package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UrlBuilder {

    public static final class Part {
        public final String name;
        public final byte[] data;
        public final String contentType;
        public final String fileName;

        Part(String name, byte[] data, String contentType, String fileName) {
            this.name = name;
            this.data = data;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    private final String baseUrl;
    private final List<Map.Entry<String, String>> parameters = new ArrayList<>();
    private final List<Part> files = new ArrayList<>();
    private String contentType;

    public UrlBuilder(String url) {
        String base = url == null ? "" : url;
        int q = base.indexOf('?');
        if (q >= 0) {
            String query = base.substring(q + 1);
            base = base.substring(0, q);
            int hash = query.indexOf('#');
            if (hash >= 0) {
                query = query.substring(0, hash);
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                parameters.add(new java.util.AbstractMap.SimpleEntry<>(decode(name), decode(value)));
            }
        }
        baseUrl = base;
    }

    public UrlBuilder addParameter(String name, Object value) {
        parameters.add(new java.util.AbstractMap.SimpleEntry<>(name, value == null ? "" : String.valueOf(value)));
        return this;
    }

    /** Replaces every value of the parameter by this one (added when missing). */
    public UrlBuilder setParameter(String name, Object value) {
        for (java.util.Iterator<Map.Entry<String, String>> it = parameters.iterator(); it.hasNext(); ) {
            if (it.next().getKey().equals(name)) {
                it.remove();
            }
        }
        return addParameter(name, value);
    }

    /** The first value of the parameter, or null. */
    public String getParameter(String name) {
        for (Map.Entry<String, String> entry : parameters) {
            if (entry.getKey().equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public List<Map.Entry<String, String>> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public UrlBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public UrlBuilder addFile(String name, byte[] data, String contentType, String fileName) {
        files.add(new Part(name, data, contentType, fileName));
        return this;
    }

    public UrlBuilder addFile(String name, String contentType, String fileName, byte[] data) {
        return addFile(name, data, contentType, fileName);
    }

    public List<Part> getFiles() {
        return Collections.unmodifiableList(files);
    }

    /** The parameters in application/x-www-form-urlencoded form. */
    public String getQuery() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    /** The whole URL with its query. */
    public String build() {
        String query = getQuery();
        return query.isEmpty() ? baseUrl : baseUrl + "?" + query;
    }

    @Override
    public String toString() {
        return build();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
