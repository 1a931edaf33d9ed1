/*
 * Tests `ESSynServiceHelper.ping` against a form whose model holds ip, port, username and a
 * Base64-encoded password. The first test runs a local JDK HttpServer that demands the decoded
 * login and answers like a search server. The second points at a port just closed and expects the
 * innermost cause of the failure to be a ConnectException.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

class ESSynServiceHelperTest {

    /**
     * The JSON body returned to any authorised request that is not HEAD. It describes a server by
     * name, cluster and version fields.
     */
    private static final String INFO = "{\"name\":\"n\",\"cluster_name\":\"c\",\"cluster_uuid\":\"u\","
            + "\"version\":{\"number\":\"7.17.24\",\"build_flavor\":\"default\",\"build_type\":\"tar\","
            + "\"build_hash\":\"h\",\"build_date\":\"2024-01-01T00:00:00.000Z\",\"build_snapshot\":false,"
            + "\"lucene_version\":\"8.11.3\",\"minimum_wire_compatibility_version\":\"6.8.0\","
            + "\"minimum_index_compatibility_version\":\"6.0.0-beta1\"},\"tagline\":\"You Know, for Search\"}";

    /**
     * Builds a form view whose model holds the connection settings. The password "secret" is
     * stored Base64-encoded, so `ping` has to decode it to send the "elastic:secret" login the
     * server checks.
     */
    private static IFormView form(int port) {
        FormView view = new FormView(new FormShowParameter());
        IDataModel model = view.getModel();
        model.setValue("ip", "127.0.0.1");
        model.setValue("port", port);
        model.setValue("username", "elastic");
        model.setValue("password", Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
        return view;
    }

    @Test
    void aReachableSearchServerAnswersThePingWithTheFormsDecodedLogin() throws Exception {
        String login = "Basic " + Base64.getEncoder().encodeToString("elastic:secret".getBytes(StandardCharsets.UTF_8));
        // Binding to port 0 lets the system pick a free port, which is read back through
        // `getAddress()` when building the form.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // This header is added to every response, including the 401 challenge.
            exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
            // A request without exactly this Basic header gets 401 and a challenge. The test
            // therefore passes only if `ping` sends the decoded credentials.
            if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"search\"");
                exchange.sendResponseHeaders(401, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                // A HEAD request gets 200 with no body, which the length -1 signals.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // the client first asks who answers: a search server of a version it supports
                byte[] info = INFO.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, info.length);
                exchange.getResponseBody().write(info);
            }
            // Closing each exchange ends the response on every branch.
            exchange.close();
        });
        server.start();
        try {
            assertTrue(ESSynServiceHelper.ping(form(server.getAddress().getPort())));
        } finally {
            // `stop(0)` runs in `finally`, so the server stops at once even when the assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    void aClosedPortFailsThePing() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was just free. Once the socket
        // is closed nothing listens there, so connecting is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Exception failure = assertThrows(Exception.class, () -> ESSynServiceHelper.ping(form(port)));
        Throwable cause = failure;
        // Walks to the innermost cause because the connect error may arrive wrapped in other
        // exceptions.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof ConnectException, cause.toString());
    }
}
