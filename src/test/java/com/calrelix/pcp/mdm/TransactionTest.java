/*
 * Tests Transaction's request queue under Robolectric, against local HTTP servers and a stub
 * server. Each result comes to a main-looper Handler as a ResultObj message, and its code is
 * appended to results in order of arrival. waitForResults idles the main looper until enough codes
 * have arrived. The first test checks how a timeout, a 401 status, a refused connection, a server
 * errorCode and a body that is not JSON map to result codes, and checks that a transaction still
 * waiting in the queue is not queued twice. The second test checks that the push address is
 * requested from the server on each call.
 */
package com.calrelix.pcp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrelix.pcp.parent.Configuration;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    /**
     * Codes are kept in the order they arrive, and the assertions compare that exact order.
     */
    private final List<Integer> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(((ResultObj) msg.obj).getResultCode());
        }
    };

    /**
     * The loop polls instead of blocking: results are posted to the main looper, which Robolectric
     * runs only when idled. After 30 seconds the test fails with "timed out".
     */
    private void waitForResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (results.size() < count) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The handler sleeps for delay ms before replying, which lets a response arrive after the
     * client has stopped waiting.
     */
    private static void answer(HttpServer server, String path, int status, String body, long delay) {
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted sleep, as happens when the server stops, ends the exchange
                // without a reply.
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void errorsMapToResultCodesAndSameTransactionQueuedOnce() throws Exception {
        InetAddress address = InetAddress.getByName("portal.example");
        // Port 0 picks a free port. The cached pool lets the sleeping /slow handler run without
        // holding up the other paths.
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        // Counts the requests that reach /code, which shows whether the duplicate transaction was
        // ever sent.
        AtomicInteger codeHits = new AtomicInteger();
        // The reply is 12 seconds late, and the first expected code is RESULT_ERR_NET_TIMEOUT, so
        // the client must give up before then.
        answer(server, "/slow", 200, "{\"errorCode\":0}", 12000);
        answer(server, "/auth", 401, "", 0);
        answer(server, "/bad", 200, "<html>busy</html>", 0);
        server.createContext("/code", exchange -> {
            codeHits.incrementAndGet();
            byte[] bytes = "{\"errorCode\":4001}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String root = "http://portal.example:" + server.getAddress().getPort();
        int closedPort;
        // The port is bound and then closed at once, so a connection to it is refused. That is
        // expected to give RESULT_ERR_NET_DOWN.
        try (ServerSocket closed = new ServerSocket(0, 1, address)) {
            closedPort = closed.getLocalPort();
        }

        // The expected codes follow this enqueue order, so the queue must handle its transactions
        // one at a time, in order.
        Transaction.enqueueTransInfo(new GetPushServerInfo(handler, root + "/slow"));
        Transaction.enqueueTransInfo(new GetPushServerInfo(handler, root + "/auth"));
        Transaction.enqueueTransInfo(new GetPushServerInfo(handler, "http://portal.example:" + closedPort + "/down"));
        Transaction.enqueueTransInfo(new GetPushServerInfo(handler, root + "/code"));
        Transaction.enqueueTransInfo(new GetPushServerInfo(handler, root + "/bad"));
        // Still queued behind the slow one: not queued again.
        Transaction.enqueueTransInfo(new GetPushServerInfo(handler, root + "/code"));
        // Only five results are awaited because the duplicate is dropped. The extra sleep and idle
        // give a wrongly queued sixth result time to arrive, so the list assertion would catch it.
        waitForResults(5);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // 4001 is the errorCode from the /code body, passed through unchanged as the result code.
        assertEquals(List.of(TransHelper.RESULT_ERR_NET_TIMEOUT, TransHelper.RESULT_AUTH_FAILED,
                TransHelper.RESULT_ERR_NET_DOWN, 4001, TransHelper.RESULT_ERR_SVR_JOSON_SYNTAX_EXCEPTION), results);
        // A count of one shows the second /code transaction was never requested.
        assertEquals(1, codeHits.get());
        server.stop(0);
    }

    @Test
    public void pushAddressIsAskedOfTheServerEachTime() throws Exception {
        StubServer stub = StubServer.start();
        // A baseline is taken so that only the two requests made by this test are counted.
        int before = stub.push.assignCount(Configuration.getDeviceUuid());
        Transaction.requestPushServerUrl(handler);
        waitForResults(1);
        // Clearing the stored address between the calls lets the assignment count show that each
        // call went to the server.
        Configuration.resetPushServerUrl();
        Transaction.requestPushServerUrl(handler);
        waitForResults(2);

        assertEquals(List.of(TransHelper.RESULT_DONE, TransHelper.RESULT_DONE), results);
        assertEquals(before + 2, stub.push.assignCount(Configuration.getDeviceUuid()));
        // The address the server returns is stored as a ws URL with the /websocket path.
        assertEquals("ws://portal.example:" + stub.push.getPort() + "/websocket", Configuration.getPushServerUrl());
        // The stored address is cleared so a later test does not start with it.
        Configuration.resetPushServerUrl();
    }
}
