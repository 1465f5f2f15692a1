/*
 * Sends one SMS through the provider's HTTP API and returns the provider's reply. invoke reads
 * "to", "text", "refId" and "priority" from the request and builds a flat JSON body. It passes
 * that body to sendSmsRequest, which POSTs it with an X-API-KEY header. sendSmsRequest reports
 * HTTP and I/O failures inside the returned JSON under an "error" key instead of throwing. invoke
 * then wraps whatever object comes back as the "response" parameter.
 */
package com.example.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SmsLocalProvider implements JavaService2 {

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
        // Extracting parameters from the request
        String phone = request.getParameter("to");
        String text = request.getParameter("text");
        String refId = request.getParameter("refId");
        // Integer.parseInt throws NumberFormatException when "priority" is missing or not a whole
        // number, so the call ends before any JSON is built or sent.
        int priority = Integer.parseInt(request.getParameter("priority"));

        // Creating the JSON payload using Gson
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("text", text);
        jsonBody.addProperty("to", phone);
        jsonBody.addProperty("refId", refId);
        // priority goes out as a JSON number, while the other three fields go out as strings.
        jsonBody.addProperty("priority", priority);

        // API Key and URL
        String url = "https://sp.payments.example:44331/api/v1/message";
        String APIKEY = "YOUR_API_KEY";

        // Send the request to the SMS provider
        JsonObject jsonResponse = sendSmsRequest(url, jsonBody.toString(), APIKEY);
        
        // Creating the response Result object
        Result result = new Result();
        result.addParam("response", jsonResponse.toString());

        return result;
    }

    /**
     * Returns the provider's parsed JSON object on HTTP 200. Any other status yields
     * {"error":"Failed to send SMS: <reason phrase>"}, and an IOException yields
     * {"error":"Exception occurred: <message>"}.
     */
    private JsonObject sendSmsRequest(String urlString, String jsonBody, String APIKEY) {
        JsonObject response = new JsonObject();
        try {
            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-API-KEY", APIKEY);
            connection.setDoOutput(true);

            // Closing the output stream completes the request body, and getResponseCode then waits
            // for the provider's reply.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success, so other 2xx codes such as 201 fall into the error
            // branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // InputStreamReader without a charset decodes the reply with the platform default
                // encoding.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder responseContent = new StringBuilder();
                    String inputLine;
                    // readLine strips line endings, so a multi-line body is joined into one string
                    // before parsing. JSON still parses because whitespace between tokens is
                    // optional.
                    while ((inputLine = in.readLine()) != null) {
                        responseContent.append(inputLine);
                    }
                    response = JsonParser.parseString(responseContent.toString()).getAsJsonObject();
                }
            } else {
                response.addProperty("error", "Failed to send SMS: " + connection.getResponseMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            response.addProperty("error", "Exception occurred: " + e.getMessage());
        }
        return response;
    }
}
