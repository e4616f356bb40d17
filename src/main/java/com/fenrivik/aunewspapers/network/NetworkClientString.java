/*
 * Builds a new Retrofit for the given base URL on each call, with the scalars converter so that
 * bodies come back as plain Strings.
 */
package com.fenrivik.aunewspapers.network;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetworkClientString {

    public static Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
