/*
 * play sends the play action through Host.exec as the page does, waits for a new screen and gives
 * back that TransferActivity; message reads its overlay text. The tests then run the Host's clock
 * until the player opens, until each failure's text shows and the screen closes, or through the
 * back-press question. ptz sends a SipMessage directly, checks the body the ccs server received,
 * and returns the first outcome its listener records. host, main, ccs and silent are fields from
 * WithCcs.
 */
package org.velredex.mcu;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.velredex.mcu.listener.SipMessageListener;
import org.velredex.mcu.sip.SipMessage;
import org.velredex.mcu.transformer.DeviceTransformer;
import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipStack;

/** Jobs 6 and 7: a device's live video and PTZ commands, through the CCS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends WithCcs {

	/**
	 * The count of open screens taken before exec makes the first screen added after it the one
	 * returned; "Gate" is the last argument and is later checked as the player's title.
	 */
	private TransferActivity play(String session, Object port, String device) throws InterruptedException {
		int opened = host.activities().size();
		host.exec(main, "play", "[\"" + session + "\",\"127.0.0.1\",\"" + port + "\",\"U1\",\"" + device + "\",\"Gate\"]");
		host.runUntil(() -> host.activities().size() > opened);
		return (TransferActivity) host.activities().get(opened);
	}

	private static String message(Activity transfer) {
		return ((TextView) transfer.findViewById(R.id.transfer_overlay_info)).getText().toString();
	}

	@Test
	public void playOpensThePlayerWithTheStreamTheCcsHandsOut() throws Exception {
		TransferActivity transfer = play("s1", ccs.getPort(), "D1");
		// Waits for both the transfer screen to finish and the player to be the newest screen.
		host.runUntil(() -> transfer.isFinishing() && host.activities().get(host.activities().size() - 1) instanceof VideoPlayerActivity);

		assertTrue(transfer.isFinishing());
		Intent player = host.activities().get(host.activities().size() - 1).getIntent();
		assertTrue(player.getData().toString(), player.getData().toString().matches("rtsp://127\\.0\\.0\\.1:8554\\?key=[0-9a-f]{32}"));
		assertEquals("Gate", player.getStringExtra("title"));
	}

	@Test
	public void eachFailureShowsItsMessageThenCloses() throws Exception {
		// Each row holds session, port, device and the expected text: D9 and s9 get error answers,
		// the silent port the timeout text, and the port "x" the send-failure text.
		Object[][] cases = {
				{"s1", ccs.getPort(), "D9", "视频请求失败(err:[404])"},
				{"s9", ccs.getPort(), "D1", "视频请求失败(err:[452],msg:[Session Expired])"},
				{"s1", silent.getLocalPort(), "D1", "视频请求响应超时"},
				{"s1", "x", "D1", "视频请求发送失败"}};
		for (Object[] c : cases) {
			TransferActivity transfer = play((String) c[0], c[1], (String) c[2]);
			// The text is awaited before the close, so it is read while the screen is still up.
			host.runUntil(() -> c[3].equals(message(transfer)));
			assertEquals(c[3], message(transfer));
			host.runUntil(transfer::isFinishing);
			assertTrue(transfer.isFinishing());
		}
	}

	@Test
	public void backAsksBeforeItGivesUp() throws Exception {
		// A 32 s transaction timeout keeps the request pending for the whole back-press check.
		SipStack.transaction_timeout = 32000;
		TransferActivity transfer = play("s1", silent.getLocalPort(), "D1");
		assertEquals(View.VISIBLE, transfer.findViewById(R.id.transfer_overlay_loading).getVisibility());

		Host.pressBack(transfer);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("视频正在连接中，确定中止请求么?", shadowOf(ask).getMessage());
		// The negative button keeps waiting; the 500 ms run gives a wrong finish time to show.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(500);
		assertFalse(transfer.isFinishing());

		Host.pressBack(transfer);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Positive ends the request; waiting for destroy lets Host's step tear the screen down.
		host.runUntil(transfer::isDestroyed);
		assertTrue(transfer.isFinishing());
		// The stack's timeout still comes after the screen is gone.
		transfer.onCallTimeout(null);
	}

	@Test
	public void realPlayInfoTakesTheUrlWhenGivenAndMarksAnAnswerThatIsNotXml() {
		assertEquals("rtsp://m/live", DeviceTransformer.getRealPlayInfo("<Response Code=\"200\"><StandardNumber>D1</StandardNumber>"
				+ "<LinkMode>2</LinkMode><Info MssStandardNumber=\"M\" Url=\"rtsp://m/live\"/></Response>").getUrl());
		// A truncated answer gives code "-310" instead of an exception.
		assertEquals("-310", DeviceTransformer.getRealPlayInfo("<Response").getCode());
	}

	private String ptz(String device) throws Exception {
		// A thread-safe list, because runUntil reads it while the listener may add from another
		// thread.
		final List<String> outcome = new CopyOnWriteArrayList<String>();
		SipMessage message = new SipMessage(new SipMessageListener() {
			public void onTransFailureResponse(SipMessage sipMessage, Message resp) {
				outcome.add("failure " + resp.getStatusLine().getCode());
			}

			public void onTransProvisionalResponse(SipMessage sipMessage, Message resp) {
			}

			public void onTransSuccessResponse(SipMessage sipMessage, Message resp) {
				outcome.add("success " + resp.getStatusLine().getCode());
			}

			public void onTransTimeout(SipMessage sipMessage) {
				outcome.add("timeout");
			}
		});
		message.createMessage("s1", device, "127.0.0.1", ccs.getPort(), "U1", "UP");
		message.sendMessage();
		// Waits up to 5 s for the ccs server to receive the request, whose body must carry the
		// command.
		assertTrue(ccs.received.poll(5, SECONDS).getBody().contains("<PtzCmd>UP</PtzCmd>"));
		host.runUntil(() -> !outcome.isEmpty());
		// Only the first final outcome counts; the listener records nothing for provisional
		// answers.
		return outcome.get(0);
	}

	@Test
	public void ptzCommandGetsItsAnswer() throws Exception {
		assertEquals("success 200", ptz("D1"));
		// D9 is expected to get a 404 as its failure answer.
		assertEquals("failure 404", ptz("D9"));
	}
}
