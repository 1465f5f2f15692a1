// Stand-in for the middleware host's API: the response that the host hands to a service.
package com.konylabs.middleware.controller;

public interface DataControllerResponse {
}
