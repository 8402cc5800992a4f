/*
 * Callback contract that a SipRegister uses to report how a registration attempt went;
 * RegisterService implements it to turn the results into broadcasts.
 */
package org.velredex.mcu.listener;

import org.velredex.mcu.sip.SipRegister;
import org.zoolu.sip.message.Message;

public interface SipRegisterListener {

	void onRegistrationFailureResponse(SipRegister sr, Message resp);

	void onRegistrationProvisionalResponse(SipRegister sr, Message resp);

	void onRegistrationSuccessResponse(SipRegister sr, Message resp);

	void onRegistrationTimeout(SipRegister sr);

}
