/*
 * Stand-in for the MjSip stack's org.zoolu.sip.dialog.InviteDialog, which no registry serves: the
 * caller's side of one call. It sends the INVITE, ACKs a 2xx, sends BYE on bye(), and tells its
 * listener the outcome on the stack's thread.
 */
package org.zoolu.sip.dialog;

import java.io.IOException;

import org.zoolu.sip.header.MultipleHeader;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Unlike MjSip's InviteDialog, which keeps dialog state and also receives requests such as the
 * callee's BYE, this stub holds no state beyond the INVITE and the 2xx To header and handles only
 * its own outgoing transactions.
 */
public class InviteDialog implements TransactionClientListener {
	private final SipProvider provider;
	private final InviteDialogListener listener;
	private Message invite;
	/** the To header of the 2xx, with the callee's tag */
	private String remote;

	public InviteDialog(SipProvider provider, InviteDialogListener listener) {
		this.provider = provider;
		this.listener = listener;
	}

	public void invite(Message invite) throws IOException {
		this.invite = invite;
		new TransactionClient(provider, invite, this).request();
	}

	public void bye() {
		try {
			new TransactionClient(provider, inDialog("BYE", 1), this).request();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A request within this dialog, its CSeq number the INVITE's plus step. */
	private Message inDialog(String method, int step) {
		Message request = new Message(method + " " + invite.getRequestURI() + " SIP/2.0");
		request.setHeader("Via", provider.getViaHeader("z9hG4bK" + SipProvider.pickId()));
		request.setHeader("Max-Forwards", "70");
		request.setHeader("To", remote);
		request.setHeader("From", invite.getHeader("From"));
		request.setHeader("Call-ID", invite.getHeader("Call-ID"));
		request.setHeader("CSeq", (Integer.parseInt(invite.getHeader("CSeq").split(" ")[0]) + step) + " " + method);
		return request;
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		StatusLine status = resp.getStatusLine();
		if (tc.getTransactionMethod().equals("INVITE")) {
			listener.onDlgInviteProvisionalResponse(this, status.getCode(), status.getReason(), resp.getBody(), resp);
		}
	}

	@Override
	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		StatusLine status = resp.getStatusLine();
		if (tc.getTransactionMethod().equals("INVITE")) {
			remote = resp.getHeader("To");
			try {
				provider.send(inDialog("ACK", 0));
			} catch (IOException e) {
				e.printStackTrace();
			}
			listener.onDlgInviteSuccessResponse(this, status.getCode(), status.getReason(), resp.getBody(), resp);
		} else {
			listener.onDlgClosed(this);
		}
	}

	@Override
	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		StatusLine status = resp.getStatusLine();
		if (!tc.getTransactionMethod().equals("INVITE")) {
			listener.onDlgClosed(this);
		} else if (status.getCode() < 400) {
			listener.onDlgInviteRedirectResponse(this, status.getCode(), status.getReason(), new MultipleHeader(resp.getHeaders("Contact")), resp);
		} else {
			listener.onDlgInviteFailureResponse(this, status.getCode(), status.getReason(), resp);
		}
	}

	@Override
	public void onTransTimeout(TransactionClient tc) {
		if (tc.getTransactionMethod().equals("INVITE")) {
			listener.onDlgTimeout(this);
		} else {
			listener.onDlgClosed(this);
		}
	}
}
