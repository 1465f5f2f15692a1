// Stand-in for the middleware host's API: the checked exception that services throw to the host.
package com.konylabs.middleware.exceptions;

public class MiddlewareException extends Exception {
    public MiddlewareException(int code, String message, int subCode, Throwable cause) {
        super(message, cause);
    }
}
