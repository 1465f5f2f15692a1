package com.example.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Calls each service through invoke, as the host does, against the stand-in servers in stubs. */
class ServicesTest {

    /**
     * Runs once for the outer class, and the nested Errors tests run inside it. The servers bind
     * fixed ports, so a second start in the same JVM would fail when binding.
     */
    @BeforeAll
    static void startServers() throws Exception {
        stubs.Servers.start(Path.of("stubs/products.json"));
    }

    /**
     * Each argument is split at its first '=', so "fields=[...]" keeps any later '=' in its value.
     * A later pair with the same name replaces an earlier one. params::get acts as the request, so
     * a name that was not given reads as null.
     */
    private static Result call(JavaService2 service, String... nameValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : nameValues) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return (Result) service.invoke("invoke", new Object[0], params::get, new DataControllerResponse() {});
    }

    private static JsonObject json(Result result, String name) {
        return JsonParser.parseString(result.getParamValueByName(name)).getAsJsonObject();
    }

    private static JsonObject createPayment(String amount) throws Exception {
        return json(call(new CreateTransaction(), "debitAccount=ACC-1", "debitCurrency=EUR", "debitAmount=" + amount,
                "commisionCode=C1", "product=ELEC", "subscriberNumber=777", "fields=[{\"name\":\"meterNumber\",\"value\":\"M-9\"}]"),
                "response");
    }

    @Test
    void createTransactionOrdersABillPayment() throws Exception {
        JsonObject payment = createPayment("12.50");
        assertEquals("PAID", payment.get("status").getAsString());
        assertFalse(payment.get("paymentRefId").getAsString().isEmpty());
    }

    @Test
    void paymentInfoReadsThePaymentThatWasOrdered() throws Exception {
        // The server assigns paymentId from a counter, so the test reads it back instead of
        // assuming it. "30.25" and "M-9" are the values createPayment sent.
        String paymentId = createPayment("30.25").get("paymentId").getAsString();
        JsonObject payment = json(call(new PaymentInfo(), "PaymentId=" + paymentId), "response");
        assertEquals("30.25", payment.get("debitAmount").getAsString());
        assertEquals("M-9", payment.getAsJsonArray("fields").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    void stateReadsTheStatusOfThePaymentThatWasOrdered() throws Exception {
        String refId = createPayment("5").get("paymentRefId").getAsString();
        JsonObject state = json(call(new State(), "PaymentRefId=" + refId), "response");
        assertEquals(refId, state.get("paymentRefId").getAsString());
        assertEquals("PAID", state.get("status").getAsString());
    }

    @Test
    void productPicWritesThePictureFile() throws Exception {
        // The service writes this file to the working directory. The finally block deletes it even
        // when an assertion fails, so no file is left for the next run.
        Path file = Path.of("product_picture_102.jpg");
        try {
            Result result = call(new ProductPic(), "productId=102");
            assertEquals("success", result.getParamValueByName("status"));
            // 0xFF 0xD8 is the JPEG start-of-image marker, so these two bytes show that the file
            // holds the image body the server sent.
            byte[] jpegStart = {(byte) 0xFF, (byte) 0xD8};
            assertArrayEquals(jpegStart, Arrays.copyOf(Files.readAllBytes(file), 2));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void productInfoReadsTheProductAskedFor() throws Exception {
        assertEquals("TV", json(call(new productInfo(), "productCode=TV"), "productInfo").get("code").getAsString());
    }

    @Test
    void productInfoWithArticleOrRegionAddsRegionsOrArticlesByFieldName() throws Exception {
        // These checks rely on ELEC having regions but no articles in stubs/products.json, and TV
        // the reverse. Each call must set only the list it found and leave the other parameter
        // null.
        Result elec = call(new productInfoWithArticleOrRegion(), "productCode=ELEC");
        assertEquals("ELEC", json(elec, "productInfo").get("code").getAsString());
        assertTrue(elec.getParamValueByName("regionInfo").contains("North"));
        assertNull(elec.getParamValueByName("articleInfo"));

        Result tv = call(new productInfoWithArticleOrRegion(), "productCode=TV");
        assertTrue(tv.getParamValueByName("articleInfo").contains("Sports package"));
        assertNull(tv.getParamValueByName("regionInfo"));
    }

    @Test
    void regionsListsTheProductsRegions() throws Exception {
        // The comparison is on exact strings, so both the element order and the key order inside
        // each object must match what the server sends.
        assertEquals("[{\"id\":\"R1\",\"name\":\"North\"},{\"id\":\"R2\",\"name\":\"South\"}]",
                call(new regions(), "productCode=ELEC").getParamValueByName("regionInfo"));
    }

    @Test
    void articlesListsTheProductsArticles() throws Exception {
        assertEquals("[{\"id\":\"A1\",\"name\":\"Basic package\"},{\"id\":\"A2\",\"name\":\"Sports package\"}]",
                call(new articles(), "productCode=TV").getParamValueByName("articleInfo"));
    }

    @Test
    void smsLocalProviderSendsTheMessage() throws Exception {
        JsonObject reply = json(call(new SmsLocalProvider(), "to=+100200", "text=hello", "refId=R-7", "priority=1"), "response");
        assertEquals("R-7", reply.get("refId").getAsString());
        assertFalse(reply.get("messageId").getAsString().isEmpty());
    }

    @Test
    void tokenServiceGetsAToken() throws Exception {
        String token = call(new TokenService()).getParamValueByName("token");
        assertFalse(token.isEmpty());
    }

    @Nested
    class Errors {
        @Test
        void productPicRefusesAnIdThatLeavesTheWorkingFolder() {
            // An id with slashes and ".." segments must be refused with exactly this message.
            MiddlewareException e = assertThrows(MiddlewareException.class, () -> call(new ProductPic(), "productId=/../../x"));
            assertEquals("Invalid product id", e.getMessage());
        }

        @Test
        void anIdWithASpaceIsSentAsOnePathSegment() throws Exception {
            assertThrows(MiddlewareException.class, () -> call(new ProductPic(), "productId=10 2"));
            assertEquals("Unknown payment", json(call(new PaymentInfo(), "PaymentId=10 01"), "response").get("error").getAsString());
            assertEquals("Unknown payment", json(call(new State(), "PaymentRefId=10 01"), "response").get("error").getAsString());
        }

        @Test
        void productPicRefusesAProductWithoutAPicture() {
            // Product id 999 gets a 404 from the server. The message must carry that status, and
            // no picture file may be left behind.
            MiddlewareException e = assertThrows(MiddlewareException.class, () -> call(new ProductPic(), "productId=999"));
            assertTrue(e.getMessage().contains("404"));
            assertFalse(Files.exists(Path.of("product_picture_999.jpg")));
        }

        @Test
        void aDotDotProductCodeIsRefused() {
            MiddlewareException e = assertThrows(MiddlewareException.class, () -> call(new articles(), "productCode=.."));
            assertEquals("Invalid productCode", e.getMessage());
        }

        @Test
        void aBodyThatIsNotAnArrayIsRefused() {
            // For NOPE the server answers a 404 error object. regions must refuse any body that is
            // not an array instead of passing it on.
            MiddlewareException e = assertThrows(MiddlewareException.class, () -> call(new regions(), "productCode=NOPE"));
            assertEquals("Expected JSON array response", e.getMessage());
        }

        @Test
        void smsLocalProviderAnswersAnErrorWhenTheProviderRefuses() throws Exception {
            // The "to" parameter is left out, so the provider refuses the message.
            // SmsLocalProvider must report this as an error member in its response rather than
            // throw.
            JsonObject reply = json(call(new SmsLocalProvider(), "text=hello", "refId=R-8", "priority=1"), "response");
            assertTrue(reply.get("error").getAsString().startsWith("Failed to send SMS"));
        }

        @Test
        void anIoFailureIsWrapped() {
            System.setProperty("infinityBill.url", "http://127.0.0.1:1");
            try {
                MiddlewareException e = assertThrows(MiddlewareException.class, () -> createPayment("1"));
                assertEquals("Error occurred during service invocation", e.getMessage());
            } finally {
                System.setProperty("infinityBill.url", "http://127.0.0.1:9089");
            }
        }
    }
}
