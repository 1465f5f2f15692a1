// Stand-in for the middleware host's API: the named parameters that a service returns.
package com.konylabs.middleware.dataobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public String getParamValueByName(String name) {
        return params.get(name);
    }

    /** The parameters in the order they were added, for the runner in stubs. */
    public Map<String, String> getParams() {
        return params;
    }
}
