/*
 * Downloads a product picture into the server's working directory. invoke obtains a bearer token
 * from TokenService and checks that the file name built from "productId" stays inside that
 * directory. It then sends an authenticated GET over TLS and streams the body into
 * product_picture_<id>.jpg. The returned Result carries only a status and a message, not the
 * image, so callers find the bytes in the file. A rejected id, a non-200 reply or a missing body
 * each end in a MiddlewareException.
 */
package com.example.integration;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ProductPic implements JavaService2 {

    @Override
    public Object invoke(String methodID, Object[] objectArray, DataControllerRequest request, DataControllerResponse response) throws Exception {

    	TokenService tokenService = new TokenService();
        Result tokenResult = (Result) tokenService.invoke("generateToken", new Object[0], request, response);
        String token = tokenResult.getParamValueByName("token");
        
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build()) {
            // Extract the product id
            String productId = request.getParameter("productId");

            // new File("") made absolute resolves to the process's current working directory,
            // which becomes the only folder the picture may be written into.
            Path baseDir = new File("").getAbsoluteFile().toPath().normalize();
            Path pictureFile = baseDir.resolve("product_picture_" + productId + ".jpg").normalize();
            // Normalizing collapses "..", so an id that climbs out is caught. With productId
            // "/../../etc/a", the name product_picture_/../../etc/a.jpg normalizes to the working
            // directory's parent plus etc/a.jpg. That path fails startsWith and is rejected before
            // any request is sent.
            if (!pictureFile.startsWith(baseDir) || pictureFile.equals(baseDir)) {
                throw new MiddlewareException(0, "Invalid product id", 0, null);
            }

            // Create the HttpGet request with the product id in the path
            String url = "https://sp.payments.example:44354/api/billpayment/products/product-picture/" + productInfoWithArticleOrRegion.encodePathSegment(productId);
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Bearer " + token);

            // Execute the request
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                // Checking the status before touching the file means an error page is never
                // written as the picture.
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new MiddlewareException(0, "Product picture download failed: " + httpResponse.getStatusLine(), 0, null);
                }
                HttpEntity responseEntity = httpResponse.getEntity();

                if (responseEntity != null) {
                    // Download the image
                    try (InputStream inputStream = responseEntity.getContent();
                         FileOutputStream outputStream = new FileOutputStream(pictureFile.toFile())) {

                        // Copies in 1024-byte chunks until read returns -1 at end of stream. Each
                        // pass writes only the bytesRead actually filled, so the last partial
                        // chunk carries no leftover bytes from the previous read.
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // Return a result indicating success
                    Result result = new Result();
                    // Reached only after the whole stream has been copied and both streams have
                    // been closed.
                    result.addParam("status", "success");
                    result.addParam("message", "Product picture downloaded successfully.");
                    return result;
                } else {
                    throw new MiddlewareException(0, "No response entity found", 0, null);
                }

            }
        } catch (IOException e) {
            throw new MiddlewareException(0, "Error occurred during service invocation", 0, e);
        }
    }
}
