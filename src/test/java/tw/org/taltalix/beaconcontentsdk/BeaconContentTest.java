/*
 * Tests BeaconContent against a local HTTP content server that is rebuilt before each test from a
 * JSON data file and stopped after it. Each test builds a BeaconContent from the server's
 * host:port and runs one push-message query. It then checks both the parsed Push_message and the
 * arguments the server recorded in pushRequests. The cases are a bare beacon id, a major-id pair,
 * and the placeholder messages returned when no message is assigned or the query fails.
 */
package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServerStandIn;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentTest {
    ContentServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests must take the address from
        // server.address(); the data file path is relative to the working directory.
        server = new ContentServerStandIn("stubs/server/content-server.json", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void beaconContentByBeaconIdReturnsTheBeaconsProductsAndCoupons() {
        BeaconContent content = new BeaconContent(server.address());
        content.setUserAccount("alice@example.com");

        Push_message message = content.beaconContentByBeaconID("21", "demo-app-key");

        assertEquals("notifications", message.getResource());
        assertEquals("Croissant", message.result_content.products.get(0).productBriefDescription);
        assertEquals(45, message.result_content.products.get(0).sellPrice.intValue());
        assertEquals("Free coffee", message.result_content.coupons.get(0).couponBriefDescription);
        // device_account carries the value given to setUserAccount before the query.
        assertEquals("alice@example.com", server.pushRequests.get(0).get("device_account"));
        assertEquals("demo-app-key", server.pushRequests.get(0).get("key"));
    }

    @Test
    public void beaconContentTakesTheIdAfterTheMajor() {
        Push_message message = new BeaconContent(server.address()).beaconContent("1002-22", "demo-app-key");

        // For "1002-22" only the part after the dash reaches the server as beacon_id, so the major
        // 1002 is dropped.
        assertEquals("22", server.pushRequests.get(0).get("beacon_id"));
        assertEquals("Book Nook", message.result_content.coupons.get(0).sellerName);
    }

    @Test
    public void placeholdersForAnUnassignedBeaconAndAFailedQuery() throws Exception {
        // Beacon 25 has no push message in the data file, so the server answers result "0".
        assertEquals("未指派推播", new BeaconContent(server.address()).beaconContentByBeaconID("25", "demo-app-key").getResource());

        // Binding port 0 and closing the socket yields a port that was free a moment ago and now
        // most likely has no listener, so the connection fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Push_message failed = new BeaconContent("127.0.0.1:" + closedPort).beaconContentByBeaconID("21", "demo-app-key");
        assertEquals("查詢發生錯誤", failed.getResource());
        assertEquals("查詢發生錯誤", failed.result_content.products.get(0).sellerName);

        // the server answers an error status (no such path), with no body
        BeaconContent wrongPath = new BeaconContent(server.address() + "/missing");
        assertEquals("查詢發生錯誤", wrongPath.beaconContentByBeaconID("21", "demo-app-key").getResource());
        // Both entry points, by id and by major-id, fall back to the same placeholder when the
        // server answers with an error status.
        assertEquals("查詢發生錯誤", wrongPath.beaconContent("1001-21", "demo-app-key").getResource());
    }
}
