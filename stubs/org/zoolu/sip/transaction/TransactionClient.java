/*
 * Stand-in for the MjSip stack's org.zoolu.sip.transaction.TransactionClient, which no registry
 * serves: sends one request under a new Via branch and hands its responses to the listener, 1xx
 * as provisional, 2xx as success, 3xx to 6xx as failure, and none before
 * SipStack.transaction_timeout as a timeout.
 */
package org.zoolu.sip.transaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.tools.Timer;
import org.zoolu.tools.TimerListener;

public class TransactionClient implements TimerListener {
	private final SipProvider provider;
	private final Message request;
	private final TransactionClientListener listener;
	private String branch;
	private Timer timeout;
	private boolean terminated;

	/** Keeps its own copy of the request, so the caller may change its message afterwards. */
	public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
		this.provider = provider;
		this.listener = listener;
		try {
			this.request = Message.read(new ByteArrayInputStream(request.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getTransactionMethod() {
		return request.getMethod();
	}

	public void request() throws IOException {
		branch = "z9hG4bK" + SipProvider.pickId();
		request.setHeader("Via", provider.getViaHeader(branch));
		provider.addTransaction(branch, this);
		timeout = new Timer(SipStack.transaction_timeout, this);
		timeout.start();
		try {
			provider.send(request);
		} catch (IOException e) {
			terminate();
			throw e;
		}
	}

	/** Called by the provider, on its receiving thread, for each response with this branch. */
	public void receiveResponse(Message resp) {
		int code = resp.getStatusLine().getCode();
		if (code < 200) {
			if (!isTerminated()) listener.onTransProvisionalResponse(this, resp);
		} else if (terminate()) {
			if (code < 300) listener.onTransSuccessResponse(this, resp);
			else listener.onTransFailureResponse(this, resp);
		}
	}

	@Override
	public void onTimeout(Timer t) {
		if (terminate()) listener.onTransTimeout(this);
	}

	private synchronized boolean isTerminated() {
		return terminated;
	}

	/** true for the call that ended the transaction */
	private synchronized boolean terminate() {
		if (terminated) return false;
		terminated = true;
		timeout.halt();
		provider.removeTransaction(branch);
		return true;
	}
}
