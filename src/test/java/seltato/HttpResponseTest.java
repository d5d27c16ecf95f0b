package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpResponseTest {

    @Test
    void replyIsWrittenWithStatusLineHeadersAndBody() throws Exception {
        byte[] body = "<p>Grüße</p>".getBytes(StandardCharsets.UTF_8);
        HttpResponse reply = new HttpResponse(body, 1_700_000_000_000L, "text/html; charset=UTF-8", "page.html", null, null);

        // as HttpRequestHandler.sendContent writes a reply: the header in ISO-8859-1, then the body
        String header = ResponseHeaderBuilder.forResponse(reply).setStatus(200).setServerName("SecPKI test server")
            .setAttachment(true).build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.getBody());

        byte[] written = out.toByteArray();
        String text = new String(written, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        List<String> lines = Arrays.asList(text.substring(0, end).split("\r\n"));
        assertEquals("HTTP/1.1 200 OK", lines.get(0));
        assertTrue(lines.contains("Server: SecPKI test server"));
        assertTrue(lines.contains("Content-Type: text/html; charset=UTF-8"));
        assertTrue(lines.contains("Content-Length: " + body.length));
        assertTrue(lines.contains("Last-Modified: Tue, 14 Nov 2023 22:13:20 GMT"));
        assertTrue(lines.contains("Content-Disposition: attachment; filename=\"page.html\""));
        assertTrue(lines.contains("Cache-Control: no-store"));
        assertFalse(lines.contains("Connection: close"));
        assertArrayEquals(body, Arrays.copyOfRange(written, end + 4, written.length));
    }

    @Test
    void aFileAskedForWithABinaryRequestBodyComesWithItsContent() throws Exception {
        TestServer.start();
        java.net.http.HttpResponse<String> reply = java.net.http.HttpClient.newHttpClient().send(
            java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.baseUrl() + "Imprint.html"))
                .timeout(java.time.Duration.ofSeconds(10)).header("Content-Type", "application/octet-stream")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(new byte[] {1, 2, 3})).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString());

        assertEquals(200, reply.statusCode());
        assertTrue(reply.body().contains("<html>"), reply.body());
    }

    @Test
    void headerValuesCannotBreakTheHeaderAndTheClientMayAskToClose() throws Exception {
        HttpResponse reply = new HttpResponse(new byte[0], "evil\r\nSet-Cookie: x=1.txt");
        HttpRequest3 request = new HttpRequest3(new ByteArrayInputStream(
            "GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)));

        String header = ResponseHeaderBuilder.forResponse(reply).setStatus(404).setAttachment(true).setRequest(request).build();

        assertTrue(header.startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(header.contains("Content-Type: text/plain\r\n"));
        assertFalse(header.contains("\nSet-Cookie"));
        assertTrue(header.contains("Connection: close\r\n"));
        assertTrue(header.endsWith("\r\n\r\n"));
    }
}
