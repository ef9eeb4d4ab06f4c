/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the HTTP methods of a graph request.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
