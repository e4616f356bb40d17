/*
 * Retrofit service type that declares no request methods.
 */
package com.fenrivik.aunewspapers.network;

public interface APIService {
}
