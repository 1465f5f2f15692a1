// Stand-in for the middleware host's API: the request that the host hands to a service.
package com.konylabs.middleware.controller;

public interface DataControllerRequest {
    String getParameter(String name);
}
