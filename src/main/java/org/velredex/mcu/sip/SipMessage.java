/*
 * Sends one SIP MESSAGE that carries an XML pan-tilt command to a device, using a
 * TransactionClient. Each transaction outcome is forwarded to SipMessageListener with this object
 * as the source. createMessage must run before sendMessage, which sends the stored message. As in
 * SipInvite, the first send exception is kept and rethrown on every later send.
 */
package org.velredex.mcu.sip;

import org.velredex.mcu.listener.SipMessageListener;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipMessage extends BaseSipClient implements
		TransactionClientListener {
	private SipProvider provider;

	private Message message;

	private SipMessageListener listener;

	/**
	 * Once set, every sendMessage call rethrows it without starting a transaction.
	 */
	private Exception error;

	public SipMessage(SipMessageListener listener) {
		init(listener);
	}

	/**
	 * Requires MjSipProvider.sip_provider to exist, since getLog is called on it.
	 */
	void init(SipMessageListener listener) {
		provider = MjSipProvider.sip_provider;
		log = provider.getLog();
		this.listener = listener;
	}

	/**
	 * To is device_sn@dest_ip:dest_port and From is user_sn at the provider's via address and
	 * port. The session goes in the subject, and the preset index is always 1.
	 */
	public void createMessage(String session, String device_sn, String dest_ip,
			int dest_port, String user_sn, String command) {

		String host_ip = provider.getViaAddress();
		int host_port = provider.getPort();

		// Callee
		SipURL sipURL_to = new SipURL(device_sn, dest_ip, dest_port);
		NameAddress to_url = new NameAddress(sipURL_to);

		// Caller
		SipURL sipURL_from = new SipURL(user_sn, host_ip, host_port);
		NameAddress from_url = new NameAddress(sipURL_from);

		String body = createBody(device_sn, command, 1);
		this.message = MessageFactory.createMessageRequest(provider, to_url,
				from_url, "name=user;session=" + session, "application/xml",
				body);
	}

	/**
	 * Example: ("D1", "X", 1) gives <Request Method="Ptz_Control"
	 * Cmd="4199"><StandardNumber>D1</StandardNumber><PtzCmd>X</PtzCmd><Speed>5</Speed><PresetIndex>1</PresetIndex></Request>;
	 * Speed is fixed at 5.
	 */
	public static String createBody(String standardNumber, String cmd,
			int presetIndex) {
		StringBuffer sb = new StringBuffer();
		sb.append("<Request Method=\"Ptz_Control\" Cmd=\"4199\">")
				.append("<StandardNumber>" + standardNumber
						+ "</StandardNumber>")
				.append("<PtzCmd>" + cmd + "</PtzCmd>").append("<Speed>5</Speed>")
				.append("<PresetIndex>" + presetIndex + "</PresetIndex>")
				.append("</Request>");
		return sb.toString();
	}

	/**
	 * Each call starts a new TransactionClient on the same stored message, so repeated calls
	 * resend it.
	 */
	public void sendMessage() throws Exception {

		try {
			if (error != null) {
				throw error;
			}

			TransactionClient t = new TransactionClient(provider, message, this);
			t.request();
		} catch (Exception e) {
			e.printStackTrace();
			error = e;
			throw error;
		}
	}

	/**
	 * From TransactionClientListener interface. Callback function called when
	 * client receives a failure response from remote party.
	 */
	@Override
	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		// Forwards this SipMessage rather than the transaction, so listeners tell messages apart
		// by object.
		if (listener != null)
			listener.onTransFailureResponse(this, resp);
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		if (listener != null)
			listener.onTransProvisionalResponse(this, resp);
	}

	@Override
	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		if (listener != null)
			listener.onTransSuccessResponse(this, resp);

	}

	@Override
	public void onTransTimeout(TransactionClient tc) {
		if (listener != null)
			listener.onTransTimeout(this);
	}
}
