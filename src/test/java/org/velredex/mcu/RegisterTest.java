/*
 * Registers a user session with the CcsServer from WithCcs, which knows only session s1, via the
 * sipRegister action, RegisterServiceActivity started by intent, and SipRegister directly. Tests
 * read the SIP requests the server queues in received and check the register.success broadcast and
 * toasts. The silent socket, which never answers, provokes timeouts.
 */
package org.velredex.mcu;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.velredex.mcu.service.RegisterService;
import org.velredex.mcu.sip.SipRegister;
import org.zoolu.sip.message.Message;

/** Jobs 3, 4 and 5: the session's registration with the CCS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends WithCcs {

	private void register(String session, int port) {
		// Arguments are the session, the CCS address, the CCS port as a string and the user U1.
		host.exec(main, "sipRegister", "[\"" + session + "\",\"127.0.0.1\",\"" + port + "\",\"U1\"]");
	}

	private Message received() throws InterruptedException {
		host.runUntil(() -> !ccs.received.isEmpty());
		// runUntil lets the app run until the server has queued a request; poll then takes the
		// oldest one.
		return ccs.received.poll(5, SECONDS);
	}

	/** The success broadcast came, and no toast with that start showed. */
	private void assertRegisteredWithoutToast(String toast) throws InterruptedException {
		host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("register.success")));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("register.success")));
		assertTrue(host.shown.stream().noneMatch(s -> s.startsWith(toast)));
	}

	@Test
	public void sipRegisterRegistersTheSessionAndAgainWithNewArgs() throws Exception {
		register("s1", ccs.getPort());
		// The session travels in the Subject header, which the server reads; s1 is known, so it
		// answers 200.
		assertEquals("name=user;session=s1", received().getHeader("Subject"));
		assertRegisteredWithoutToast("toast: 用户");

		register("s2", ccs.getPort());
		assertEquals("name=user;session=s2", received().getHeader("Subject"));
		// s2 is unknown, so the server answers 452 and the toast reports that code.
		assertEquals("用户会话已过期，(err:[452], msg:[session expire])", host.toast("用户会话已过期，(err:[452], msg:[session expire])"));
	}

	@Test
	public void sipRegisterToastsATimeoutAndAFailureToConnect() throws Exception {
		// The silent socket never answers, so the register transaction times out and the toast
		// reports 504.
		register("s1", silent.getLocalPort());
		assertEquals("用户会话注册超时(err:[504])", host.toast("用户会话注册超时(err:[504])"));

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		register("s1", closed.getLocalPort());
		assertEquals("用户会话注册失败", host.toast("用户会话注册失败"));
	}

	private Intent intent(String session, int port) {
		return new Intent(host.app, RegisterServiceActivity.class).putExtra("session", session)
				.putExtra("ccsIp", "127.0.0.1").putExtra("ccsPort", String.valueOf(port)).putExtra("userSn", "U1");
	}

	private void launch(String session, int port) {
		host.launch(intent(session, port));
	}

	@Test
	public void registerServiceActivityRegistersTheSession() throws Exception {
		launch("s1", ccs.getPort());
		assertEquals("sip:U1@127.0.0.1:" + ccs.getPort(), received().getRequestURI().toString());
		assertRegisteredWithoutToast("toast: 注册");
	}

	@Test
	public void registerServiceActivityRegistersAgainWhenTheUserComesBack() throws Exception {
		ActivityController<RegisterServiceActivity> screen = Robolectric.buildActivity(RegisterServiceActivity.class, intent("s1", ccs.getPort())).setup();
		// Takes the first REGISTER off the queue so the next poll sees only the one sent on
		// return.
		received();
		screen.pause().stop();
		host.run(100);
		screen.restart().start().resume();
		assertEquals("name=user;session=s1", received().getHeader("Subject"));
	}

	@Test
	public void registerServiceRestartedWithoutAnIntentWaitsForOne() {
		// Android hands a null intent to a restarted service; the test passes if this call returns
		// without throwing.
		Robolectric.buildService(RegisterService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void registerServiceActivityToastsFailureAndTimeout() throws Exception {
		launch("s9", ccs.getPort());
		assertEquals("注册通信服务器失败:452,SIP/2.0 452 Session Expired", host.toast("注册通信服务器失败:452,SIP/2.0 452 Session Expired"));

		launch("s1", silent.getLocalPort());
		assertEquals("注册通信服务器超时!", host.toast("注册通信服务器超时!"));
	}

	@Test
	public void loopRegisterRenewsUntilHaltAndUnregisterSendsExpiresZero() throws Exception {
		SipRegister sr = new SipRegister("s1", "U1", "127.0.0.1", ccs.getPort(), null);
		sr.loopRegister(60, 1);
		// Two REGISTERs with Expires 60 must arrive, each within five seconds.
		assertEquals("60", ccs.received.poll(5, SECONDS).getHeader("Expires"));
		assertEquals("60", ccs.received.poll(5, SECONDS).getHeader("Expires"));
		sr.halt();
		// A request already on its way when halt runs is drained, then two quiet seconds show the
		// loop stopped.
		ccs.received.poll(2, SECONDS);
		assertNull(ccs.received.poll(2, SECONDS));

		sr.unregister();
		assertEquals("0", ccs.received.poll(5, SECONDS).getHeader("Expires"));
	}

	@Test
	public void loopRegisterRetriesAfterAFailure() throws Exception {
		SipRegister sr = new SipRegister("s9", "U1", "127.0.0.1", ccs.getPort(), null);
		sr.loopRegister(60, 1);
		ccs.received.poll(5, SECONDS);
		// The first REGISTER gets 452; a second one for the same session shows the loop tried
		// again after the failure.
		assertEquals("name=user;session=s9", ccs.received.poll(5, SECONDS).getHeader("Subject"));
		sr.halt();
	}
}
