/*
 * Looks up a single bill payment by id and returns the remote JSON. invoke first calls
 * TokenService with method "generateToken" and reads the "token" parameter from its Result. It
 * then builds a TLS client that uses the default trust material and hostname verification, sends
 * an authenticated GET for the payment, and returns the parsed reply as the "response" parameter.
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
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class PaymentInfo implements JavaService2 {

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
    	
    	TokenService tokenService = new TokenService();
        // The token is fetched before any connection to the payment service is opened, so an
        // exception thrown by TokenService ends the call without contacting that service.
        Result tokenResult = (Result) tokenService.invoke("generateToken", new Object[0], request, response);
        String token = tokenResult.getParamValueByName("token");
        
        // Create an SSLContext that checks certificates against the default trust store
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());

        // Create an SSLConnectionSocketFactory with the SSLContext
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        // Build an HttpClient using the SSLConnectionSocketFactory
        try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build()) {
            // Extract the payment id
            String paymentId = request.getParameter("PaymentId");

            // Create the HttpGet request with the payment id in the path
            String url = "https://sp.payments.example:44354/api/billpayment/payments/" + productInfoWithArticleOrRegion.encodePathSegment(paymentId);
            HttpGet httpGet = new HttpGet(url);
            // The header value is "Bearer " followed by the token exactly as TokenService returned
            // it.
            httpGet.setHeader("Authorization", "Bearer " + token);

            // Execute the request
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                HttpEntity responseEntity = httpResponse.getEntity();
                String responseString = null;
                if (responseEntity != null) {
                    responseString = EntityUtils.toString(responseEntity);
                }

                // Convert the response string to JSON (as JsonObject)
                JsonObject jsonResponse = JsonParser.parseString(responseString).getAsJsonObject();

                // Return the JSON response inside a Result object
                Result result = new Result();
                // Going through JsonObject re-serializes the reply in compact form, so the caller
                // receives normalized JSON rather than the raw response text.
                result.addParam("response", jsonResponse.toString());
                return result;
            }
        } catch (IOException e) {
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }
}
