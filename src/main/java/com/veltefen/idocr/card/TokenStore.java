package com.veltefen.idocr.card;

import android.content.Context;

/** Keeps the server's tokens in the app's SharedPreferences. */
public class TokenStore {
    public static final String TOKEN_FIELD = "token";

    public static void save(String name, String field, String value) {
        AppConfig.context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(field, value).apply();
    }
}
