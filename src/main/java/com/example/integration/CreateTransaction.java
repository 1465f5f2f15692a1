/*
 * Forwards a bill-payment order to the payment endpoint and passes the endpoint's reply back to
 * the caller. invoke copies seven request parameters into a "body" object, with "fields" parsed
 * into a JSON array first. It sends that body beside an empty "header" object as a UTF-8 JSON
 * POST. The reply body is parsed as a JSON object and returned, re-serialized, as the "response"
 * parameter of a Result. I/O failures are rewrapped as a MiddlewareException.
 */
package com.example.integration;

import com.google.gson.JsonArray;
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

public class CreateTransaction implements JavaService2 {

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request,
            DataControllerResponse response) throws Exception {
        // The infinityBill.url system property can override the base, and the fixed API path is
        // appended to whichever base is chosen. The property should therefore hold only scheme,
        // host and port, with no trailing slash.
        String apiEndpoint = System.getProperty("infinityBill.url", "http://10.10.204.8:9089") + "/infinityBill/api/v1.0.0/order/payments/bill/pay";

        // try-with-resources closes the client when the block exits, whether it returns or throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(apiEndpoint);
            httpPost.setHeader("Content-Type", "application/json");
			
			 // Retrieve all fields from the request
            String debitAccount = request.getParameter("debitAccount");
            String debitCurrency = request.getParameter("debitCurrency");
            String debitAmount = request.getParameter("debitAmount");
            String commisionCode = request.getParameter("commisionCode");
            String product = request.getParameter("product");
            String subscriberNumber = request.getParameter("subscriberNumber");
            // Unlike the other parameters, which are copied as plain strings, this one must hold
            // JSON array text such as [{"name":"a","value":"1"}]. It is parsed and embedded as a
            // structured array, not as a string.
            String fieldsJson = request.getParameter("fields");

            // Parse the fields JSON string to a JsonArray
            JsonArray fieldsArray = JsonParser.parseString(fieldsJson).getAsJsonArray();


            // Creating the JSON payload using Gson
            JsonObject payloadJson = new JsonObject();
            // Left empty, so the payload always has the shape {"header":{},"body":{...}}.
            JsonObject headerJson  = new JsonObject();
			
            JsonObject bodyObj = new JsonObject();
            bodyObj.addProperty("debitAccount", debitAccount);
            bodyObj.addProperty("debitCurrency", debitCurrency);
            bodyObj.addProperty("debitAmount", debitAmount);
            bodyObj.addProperty("commisionCode", commisionCode);
            bodyObj.addProperty("product", product);
            bodyObj.addProperty("subscriberNumber", subscriberNumber);
            bodyObj.add("fields", fieldsArray);

           
			payloadJson.add("header",headerJson);
            payloadJson.add("body", bodyObj);

            // Create a StringEntity from the JSON object
            StringEntity entity = new StringEntity(payloadJson.toString(), "UTF-8");
            httpPost.setEntity(entity);

            // The status code is not inspected, so the body is parsed the same way whatever status
            // comes back.
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                HttpEntity responseEntity = httpResponse.getEntity();
                String responseString = null;
                if (responseEntity != null) {
                    responseString = EntityUtils.toString(responseEntity);
                }

                JsonObject jsonResponse = JsonParser.parseString(responseString).getAsJsonObject();
                Result result = new Result();
                result.addParam("response", jsonResponse.toString());
                return result;
            }
        } catch (IOException e) {
            // Only IOException is rewrapped here; runtime exceptions thrown by Gson while parsing
            // propagate unchanged.
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }
}
