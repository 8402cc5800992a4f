/*
 * Callback contract that a SipMessage uses to report how its transaction progressed or ended; only
 * the timeout comes without a SIP response.
 */
package org.velredex.mcu.listener;

import org.velredex.mcu.sip.SipMessage;
import org.zoolu.sip.message.Message;

public interface SipMessageListener {
	void onTransFailureResponse(SipMessage sipMessage, Message resp);

	void onTransProvisionalResponse(SipMessage sipMessage, Message resp);

	void onTransSuccessResponse(SipMessage sipMessage, Message resp);

	void onTransTimeout(SipMessage sipMessage);
}
