// Replaces the maker's common library (com.pf.common.network.ResponseConverter): turns a response body into a result.
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public interface ResponseConverter<T> {

    T convert(String response);

    final class StringConverter implements ResponseConverter<String> {
        @Override
        public String convert(String response) {
            return response;
        }
    }

    class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final Type type;

        public GsonConverter(Gson gson, Class<T> type) {
            this.gson = gson;
            this.type = type;
        }

        public GsonConverter(Gson gson, TypeToken<T> typeToken) {
            this.gson = gson;
            this.type = typeToken.getType();
        }

        public GsonConverter(Gson gson, Type type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String response) {
            return gson.fromJson(response, type);
        }
    }
}
