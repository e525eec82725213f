/*
 * Tests the Countly bridge against a real HTTP server on a free local port. The SDK's requests
 * land decoded in a shared queue, and next waits up to ten seconds for one that matches. setUp
 * halts the SDK, clears CountlyInterface's private mInit by reflection and picks a fresh app key,
 * so requests left from an earlier test are skipped by their key. The tests cover session begin
 * and end following MainActivity, the device id, the four CountlyRecordEvent forms, the send
 * threshold, logging, and that a call before Init or a second Init has no effect.
 */
package com.solbelor.rtd.countly;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbelor.rtd.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CountlyInterfaceTest
{
	/** The SDK's requests, decoded, as a Countly server takes them. */
	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	/**
	 * Set once the server is up; the server and the queue are static, so one server serves every
	 * test.
	 */
	private static String url;

	private ActivityController<MainActivity> controller;
	private String appKey;

	@Before
	public void setUp() throws Exception
	{
		if (url == null)
		{
			// Port 0 lets the system pick a free port; the URL uses the port actually bound.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/i", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
				// Query and body are joined with & and decoded together, so a parameter is found
				// the same way whether it came in the URL or the body.
				requests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "&" + body, UTF_8));
				byte[] answer = "{\"result\":\"Success\"}".getBytes(UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		// CountlyInterface and the SDK keep their state across tests: each test starts uninitialised.
		Countly.sharedInstance().halt();
		java.lang.reflect.Field init = CountlyInterface.class.getDeclaredField("mInit");
		init.setAccessible(true);
		// Without this, Init in later tests would be ignored, as a second Init is.
		init.setBoolean(null, false);
		// With a new key per test, requests of an earlier test that are still queued or still
		// being sent never match.
		appKey = "key-" + System.nanoTime();
		// setup runs MainActivity's onCreate and onStart, so CountlyInterface.create has the
		// activity before the test calls Init.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * The next request that carries this test's app key and the given text. The SDK is then left a
	 * moment to end its send loop: what it stores while that loop ends waits for its next tick.
	 */
	private String next(String text) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// Requests that don't match are dropped. The wait shrinks to what is left of the ten
		// seconds, and a negative wait makes poll return at once.
		for (String request; (request = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			// The & after the key keeps key-12 from matching a request of key-123.
			if (request.contains("app_key=" + appKey + "&") && request.contains(text))
			{
				Thread.sleep(300);
				return request;
			}
		}
		throw new AssertionError("no request with " + text);
	}

	@Test
	public void sessionBeginsOnInitAndFollowsMainActivity() throws Exception
	{
		CountlyInterface.Init(url, appKey, "");
		// (?s) lets . cross line breaks in the decoded body; a non-empty device_id must be there
		// even though Init got an empty one.
		assertTrue(next("begin_session=1").matches("(?s).*device_id=[^&]+.*"));

		// stop and start reach MainActivity's onStop and onStart, which call CountlyInterface.
		controller.stop();
		next("end_session=1");
		controller.start();
		next("begin_session=1");
	}

	@Test
	public void initWithDeviceIdSendsThatId() throws Exception
	{
		CountlyInterface.Init(url, appKey, "player-7");
		assertTrue(next("begin_session=1").contains("device_id=player-7&"));
	}

	@Test
	public void eachRecordFormSendsItsEvent() throws Exception
	{
		CountlyInterface.Init(url, appKey, "");
		next("begin_session=1");
		HashMap<String, String> segmentation = new HashMap<>(Map.of("level", "3"));
		CountlyInterface.CountlyRecordEvent("start", 1);
		CountlyInterface.CountlyRecordEvent("coins", 2, 1.5);
		CountlyInterface.CountlyRecordEvent("level", segmentation, 3);
		CountlyInterface.CountlyRecordEvent("buy", segmentation, 4, 4.99);

		// An event recorded without a sum is expected to be sent with sum 0.
		assertTrue(next("\"key\":\"start\",\"count\":1,").contains("\"sum\":0"));
		assertTrue(next("\"key\":\"coins\",\"count\":2,").contains("\"sum\":1.5"));
		assertTrue(next("\"key\":\"level\",\"count\":3,").contains("\"segmentation\":{\"level\":\"3\"}"));
		String buy = next("\"key\":\"buy\",\"count\":4,");
		assertTrue(buy.contains("\"segmentation\":{\"level\":\"3\"}") && buy.contains("\"sum\":4.99"));
	}

	@Test
	public void queueSizeHoldsEventsBackAndLoggingSwitches() throws Exception
	{
		CountlyInterface.Init(url, appKey, "");
		next("begin_session=1");
		// With a threshold of 3, the first request that carries events must hold all three.
		CountlyInterface.SetEventQueneSizeToSend(3);
		CountlyInterface.CountlyRecordEvent("first", 1);
		CountlyInterface.CountlyRecordEvent("second", 1);
		CountlyInterface.CountlyRecordEvent("third", 1);
		String events = next("\"key\":\"");
		assertTrue(events.contains("first") && events.contains("second") && events.contains("third"));

		ShadowLog.clear();
		CountlyInterface.SetLoggingEnable(true);
		CountlyInterface.CountlyRecordEvent("logged", 1);
		CountlyInterface.SetLoggingEnable(false);
		// With logging on, recording must write something under the SDK's tag.
		assertFalse(ShadowLog.getLogsForTag(Countly.TAG).isEmpty());
	}

	@Test
	public void recordsBeforeInitAndASecondInitChangeNothing() throws Exception
	{
		CountlyInterface.CountlyRecordEvent("early", 1);
		CountlyInterface.Init(url, appKey, "");
		next("begin_session=1");
		CountlyInterface.SetEventQueneSizeToSend(2);
		CountlyInterface.Init(url, "other-" + appKey, "other-device");
		CountlyInterface.CountlyRecordEvent("late", 1);
		CountlyInterface.CountlyRecordEvent("last", 1);

		String events = next("\"key\":\"");
		assertTrue(events.contains("late") && events.contains("last") && !events.contains("early"));
		// Counts the requests still queued once the events request has been taken.
		assertEquals(0, requests.stream().filter(request -> request.contains("other-")).count());
	}
}
