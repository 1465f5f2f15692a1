/*
 * Fetches a JSON array belonging to a product from the billing API and returns it as one string
 * parameter. invoke serves the regions list under regionInfo through getArray. getArray is static
 * and takes both the list path and the output name, so any product sub-list can be read with the
 * same token, encoding and GET steps. The private token and encoding helpers mirror those in
 * productInfoWithArticleOrRegion and differ only in the rejection message.
 */
package com.example.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class regions implements JavaService2 {

    private static final String BASE_URL = "https://billing.bank.example:44354/api/billpayment/products/";

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
        // productInfoWithArticleOrRegion calls this directly and then reads the regionInfo
        // parameter from the returned Result.
        return getArray("regions", "regionInfo", request, response);
    }

    /** Reads the product's list at ".../products/{productCode}/{list}" into the parameter param. */
    static Result getArray(String list, String param, DataControllerRequest request, DataControllerResponse response) throws Exception {
        String token = getToken(new TokenService(), request, response);
        String productCode = request.getParameter("productCode");
        // For productCode "P 1" and list "regions", the path ends in products/P%201/regions; the
        // list name is appended without encoding, so callers must pass a plain segment.
        String url = BASE_URL + encodePathSegment(productCode) + "/" + list;

        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Content-Type", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + token);

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                HttpEntity entity = httpResponse.getEntity();
                String jsonResponse = null;
                if (entity != null) {
                    jsonResponse = EntityUtils.toString(entity);
                }

                JsonElement jsonElement = JsonParser.parseString(jsonResponse);

                // Only a top-level JSON array is accepted; an object, such as an error body, is
                // turned into a MiddlewareException instead of being passed on.
                if (jsonElement.isJsonArray()) {
                    JsonArray jsonArray = jsonElement.getAsJsonArray();
                    Result result = new Result();
                    result.addParam(param, jsonArray.toString());
                    return result;
                } else {
                    throw new MiddlewareException(0, "Expected JSON array response", 0, null);
                }
            }
        } catch (IOException e) {
            // Only I/O failures from the client are wrapped here; the array check's
            // MiddlewareException and Gson parse errors propagate as thrown.
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }

    /**
     * Same rules as productInfoWithArticleOrRegion.encodePathSegment: dot-only segments are
     * refused, and form-style "+" for spaces becomes %20.
     */
    private static String encodePathSegment(String value) throws MiddlewareException, UnsupportedEncodingException {
        String segment = String.valueOf(value);
        if (".".equals(segment) || "..".equals(segment)) {
            throw new MiddlewareException(0, "Invalid productCode", 0, null);
        }
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    /**
     * Static so that the static getArray can call it; the token is read from the "token" parameter
     * of TokenService's Result.
     */
    private static String getToken(TokenService tokenService, DataControllerRequest request, DataControllerResponse response) throws Exception {
        Result tokenResult = (Result) tokenService.invoke("generateToken", new Object[0], request, response);
        return tokenResult.getParamValueByName("token");
    }
}
