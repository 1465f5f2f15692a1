package com.example.integration;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

/**
 * Returns the articles of a product as a JSON array string in the "articleInfo" parameter, by the
 * same rules as {@link regions}.
 */
public class articles implements JavaService2 {

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
        return regions.getArray("articles", "articleInfo", request, response);
    }
}
