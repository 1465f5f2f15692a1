/*
 * Fetches one product's description from the billing API for the productCode request parameter and
 * returns it as a single string parameter. invoke first obtains a bearer token through
 * TokenService's generateToken call. It then encodes productCode with the encoder from
 * productInfoWithArticleOrRegion, issues one GET and puts the parsed JSON object, serialized
 * again, into the result.
 */
package com.example.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class productInfo implements JavaService2{
	private static final String BASE_URL = "https://billing.bank.example:44354/api/billpayment/products/";
    
    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
        // The token is obtained before the HTTP client is built, so a token failure aborts the
        // call before any request to the product endpoint is made.
        String token = getToken(new TokenService(), request, response);
        String productCode = request.getParameter("productCode");

        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {
            // Because the encoder is shared, a productCode of "." or ".." is rejected here and
            // spaces become %20, exactly as in the other product services.
            HttpGet httpGet = new HttpGet(BASE_URL + productInfoWithArticleOrRegion.encodePathSegment(productCode));
            httpGet.setHeader("Content-Type", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + token);

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                HttpEntity entity = httpResponse.getEntity();
                String jsonResponse = null;
                if (entity != null) {
                    jsonResponse = EntityUtils.toString(entity);
                }
                
                // Parsing and serializing again means the body must be a JSON object; an array or
                // malformed body throws a Gson runtime exception, which the IOException handler
                // below does not catch.
                JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
                Result result = new Result();
                result.addParam("productInfo", jsonObject.toString());

                return result;
            }
        } catch (IOException e) {
            // Network and read failures become a MiddlewareException with the cause attached,
            // while JSON errors and token failures pass through unchanged.
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }

    private String getToken(TokenService tokenService, DataControllerRequest request, DataControllerResponse response) throws Exception {
        Result tokenResult = (Result) tokenService.invoke("generateToken", new Object[0], request, response);
        return tokenResult.getParamValueByName("token");
    }
}
