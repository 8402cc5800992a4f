/*
 * Stand-in for the MjSip stack's org.zoolu.sip.message.MessageFactory, which no registry serves:
 * builds the requests this project sends. The Via header and its branch are set by the
 * transaction that sends the request.
 */
package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.header.SubjectHeader;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

public class MessageFactory {

	public static Message createRegisterRequest(SipProvider provider, SipURL registrar, NameAddress to, NameAddress from, NameAddress contact) {
		Message register = createRequest(provider, "REGISTER", registrar, to, from, contact);
		register.setExpiresHeader(new ExpiresHeader(String.valueOf(SipStack.default_expires)));
		return register;
	}

	public static Message createInviteRequest(SipProvider provider, SipURL request_uri, NameAddress to, NameAddress from, NameAddress contact, String sdp) {
		Message invite = createRequest(provider, "INVITE", request_uri, to, from, contact);
		invite.setExpiresHeader(new ExpiresHeader(String.valueOf(SipStack.default_expires)));
		if (sdp != null) invite.setBody("application/sdp", sdp);
		return invite;
	}

	public static Message createMessageRequest(SipProvider provider, NameAddress to, NameAddress from, String subject, String type, String body) {
		Message message = createRequest(provider, "MESSAGE", to.getAddress(), to, from, null);
		if (subject != null) message.setSubjectHeader(new SubjectHeader(subject));
		message.setBody(type, body);
		return message;
	}

	private static Message createRequest(SipProvider provider, String method, SipURL request_uri, NameAddress to, NameAddress from, NameAddress contact) {
		Message request = new Message(method + " " + request_uri + " SIP/2.0");
		// Unlike MjSip's factory, which gives this Via a fresh branch, a request built here
		// carries none until a TransactionClient sends it, so one sent by other means has no
		// branch.
		request.setHeader("Via", provider.getViaHeader(null));
		request.setHeader("Max-Forwards", "70");
		request.setHeader("To", to.toString());
		request.setHeader("From", from + ";tag=" + SipProvider.pickId());
		request.setHeader("Call-ID", SipProvider.pickId() + "@" + provider.getViaAddress());
		request.setHeader("CSeq", "1 " + method);
		if (contact != null) request.setHeader("Contact", contact.toString());
		return request;
	}
}
