/*
 * Fetches a product's description and, depending on which fields it declares, attaches the
 * product's region and article data to the same result. invoke gets a bearer token from
 * TokenService, GETs the product by its encoded productCode and stores the object as productInfo.
 * It then scans the object's "fields" array and delegates to regions or articles, passing along
 * the same request. encodePathSegment is package-visible so productInfo uses the same encoding.
 */
package com.example.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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

public class productInfoWithArticleOrRegion implements JavaService2 {
    private static final String BASE_URL = "https://billing.bank.example:44354/api/billpayment/products/";

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
        String token = getToken(new TokenService(), request, response);
        String productCode = request.getParameter("productCode");
        String url = BASE_URL + encodePathSegment(productCode);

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

                JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
                Result result = new Result();
                result.addParam("productInfo", jsonObject.toString());

                // Field names are matched by substring, so a name such as "billingRegionId"
                // counts; "RegionId" is tested first, so a name containing both markers triggers
                // only the region lookup.
                JsonArray fields = jsonObject.getAsJsonArray("fields");
                for (JsonElement fieldElement : fields) {
                    JsonObject field = fieldElement.getAsJsonObject();
                    String fieldName = field.get("name").getAsString();

                    // Each matching field triggers its own nested call, so two region fields mean
                    // two requests whose results are both added under regionInfo.
                    if (fieldName.contains("RegionId")) {
                        regions regionInfo = new regions();
                        // The nested service receives the same request and response, so it reads
                        // the same productCode parameter and fetches its own token.
                        Result regionResult = (Result) regionInfo.invoke("getRegionInfo", new Object[0], request, response);
                        result.addParam("regionInfo", regionResult.getParamValueByName("regionInfo"));
                    } else if (fieldName.contains("ArticleId")) {
                        articles articleInfo = new articles();
                        Result articleResult = (Result) articleInfo.invoke("getArticleInfo", new Object[0], request, response);
                        result.addParam("articleInfo", articleResult.getParamValueByName("articleInfo"));
                    }
                }

                return result;
            }
        } catch (IOException e) {
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }

    /**
     * Builds one URL path segment from the value. "." and ".." are refused because URLEncoder
     * leaves dots unchanged, and they would otherwise reach the URL as relative-path steps.
     * URLEncoder uses form encoding and writes spaces as "+", so the replace turns those into %20
     * for a path: "AB 12/3" becomes "AB+12%2F3" and then "AB%2012%2F3".
     */
    static String encodePathSegment(String value) throws MiddlewareException, UnsupportedEncodingException {
        String segment = String.valueOf(value);
        if (".".equals(segment) || "..".equals(segment)) {
            throw new MiddlewareException(0, "Invalid path segment", 0, null);
        }
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    /**
     * The token is read from the "token" parameter of the Result returned by TokenService's
     * generateToken method.
     */
    private String getToken(TokenService tokenService, DataControllerRequest request, DataControllerResponse response) throws Exception {
        Result tokenResult = (Result) tokenService.invoke("generateToken", new Object[0], request, response);
        return tokenResult.getParamValueByName("token");
    }
}
