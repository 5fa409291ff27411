/*
 * HTTP verbs that Connection.httpMethod maps method names onto, falling back to GET.
 */
package com.obrotro.data.connection;

public enum RequestMethod {

    GET, POST, PUT, DELETE
}
