/*
 * Sends a client id and secret as a JSON object to the token endpoint of the bill-payment API
 * through Apache HttpClient, then returns the reply's "token" member as the "token" parameter of a
 * Result. Try-with-resources closes the client and the response. A reply without a token, and any
 * I/O failure, reach the host as MiddlewareException.
 */
package com.example.integration;

import com.google.gson.JsonElement;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Requests a bearer token from the bill-payment API and returns it as the "token" parameter.
 */
public class TokenService implements JavaService2 {
    private static final String TOKEN_URL = "https://sp.payments.example:44354/api/auth/token";

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
        // Client credentials
        String CLIENT_ID = "YOUR_CLIENT_ID";
        String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

        // toString turns this into the compact request body {"clientId":...,"clientSecret":...},
        // which is sent as the entity below.
        JsonObject credentials = new JsonObject();
        credentials.addProperty("clientId", CLIENT_ID);
        credentials.addProperty("clientSecret", CLIENT_SECRET);

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(TOKEN_URL);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(credentials.toString()));

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                HttpEntity entity = httpResponse.getEntity();
                String jsonResponse = null;
                if (entity != null) {
                    jsonResponse = EntityUtils.toString(entity);
                }

                JsonElement token = JsonParser.parseString(jsonResponse).getAsJsonObject().get("token");
                // get gives null when the reply object has no "token" member, so a reply that
                // holds only an error object stops here instead of failing in getAsString.
                if (token == null) {
                    throw new MiddlewareException(0, "No token in response", 0, null);
                }
                Result result = new Result();
                result.addParam("token", token.getAsString());
                return result;
            }
        } catch (IOException e) {
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }
}
