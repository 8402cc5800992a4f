/*
 * Callback contract that a SipInvite uses to report each stage and outcome of a call attempt.
 * Every callback except the timeout carries the SIP message that caused it.
 */
package org.velredex.mcu.listener;

import java.util.Vector;

import org.velredex.mcu.sip.SipInvite;
import org.zoolu.sip.message.Message;

public interface SipInviteListener {

	void onCallAccepted(SipInvite sc, String sdp,
			Message resp);

	void onCallConfirmed(SipInvite sc, String sdp,
			Message resp);

	void onCallProgress(SipInvite sipInvite, Message res);

	void onCallRedirected(SipInvite sc, String dest,
			Vector<?> redir_contacts, Message resp);

	void onCallRefused(SipInvite sc, String reason,
			Message resp);

	void onCallRinging(SipInvite sc, Message resp);

	void onCallTimeout(SipInvite sc);

}
