/*
 * Builds one outgoing INVITE to a device, with an XML body that requests a stream. It sends the
 * INVITE through an InviteDialog and turns the dialog callbacks into SipInviteListener events. The
 * constructor builds the message and invite() sends it. Each handled callback drops events from
 * any dialog other than the current one. The first sending exception is kept, and every later
 * invite() call rethrows it.
 */
package org.velredex.mcu.sip;

import org.velredex.mcu.constant.MessageCode;
import org.velredex.mcu.listener.SipInviteListener;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.dialog.InviteDialog;
import org.zoolu.sip.dialog.InviteDialogListener;
import org.zoolu.sip.header.MultipleHeader;
import org.zoolu.sip.header.SubjectHeader;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

public class SipInvite extends BaseSipClient implements InviteDialogListener {
    /**
     * Values held in status; a new object starts at C_IDLE because the int field defaults to 0.
     */
    protected static final int C_IDLE = 0;
    protected static final int C_INCOMING = 1;
    protected static final int C_OUTGOING = 2;
    protected static final int C_ACTIVE = 6;
    protected static final int C_CLOSED = 9;

    protected int status;
    protected InviteDialog dialog;
    /**
     * Last non-empty body seen in a provisional or 2xx response; empty or null bodies leave the
     * previous value.
     */
    protected String remote_sdp;
    private SipProvider provider;
    private Message invite;
    private SipInviteListener listener;
    /**
     * Once set by a failed invite(), every later invite() call rethrows it without creating a
     * dialog.
     */
    private Exception error;

    /**
     * Returns null for any status value outside the five constants, so the log line then reads
     * "null".
     */
    protected String getStatus() {
        String s = null;
        switch (status) {
            case C_IDLE:
                s = "C_IDLE";
                break;
            case C_INCOMING:
                s = "C_INCOMING";
                break;
            case C_OUTGOING:
                s = "C_OUTGOING";
                break;
            case C_ACTIVE:
                s = "C_ACTIVE";
                break;
            case C_CLOSED:
                s = "C_CLOSED";
                break;
        }
        return s;
    }

    /**
     * The log goes at level 3 to the provider's log, or to stdout if the provider returned no log.
     */
    protected void changeStatus(int newstatus) {
        status = newstatus;
        printLog("changed call state: " + getStatus(), 3);
    }

    protected boolean statusIs(int st) {
        return status == st;
    }

    public boolean isIdle() {
        return statusIs(C_IDLE);
    }

    public boolean isIncoming() {
        return statusIs(C_INCOMING);
    }

    public boolean isOutgoing() {
        return statusIs(C_OUTGOING);
    }

    public boolean isActive() {
        return statusIs(C_ACTIVE);
    }

    public boolean isClosed() {
        return statusIs(C_CLOSED);
    }

    /**
     * MjSipProvider.sip_provider must already exist, because init calls getLog on it; a null
     * provider makes the constructor throw NullPointerException.
     */
    public SipInvite(String session, String uSn, String dSn, String destIp, int destPort, String streamCode, SipInviteListener listener) {
        init(listener);
        createInviteMessage(session, uSn, dSn, destIp, destPort, streamCode);
    }

    void init(SipInviteListener listener) {
        provider = MjSipProvider.sip_provider;
        this.listener = listener;
        log = provider.getLog();
    }

    /**
     * The request URI is the same address as To, dSn@destIp:destPort. From and Contact both use
     * uSn at the provider's via address and port.
     */
    void createInviteMessage(String session, String uSn, String dSn, String destIp, int destPort, String streamCode) {

        String hostIp = provider.getViaAddress();
        int hostPort = provider.getPort();

        SipURL sipURL_to = new SipURL(dSn, destIp, destPort);
        NameAddress to_url = new NameAddress(sipURL_to);
        SipURL request_uri = to_url.getAddress();

        SipURL sipURL_from = new SipURL(uSn, hostIp, hostPort);
        NameAddress from_url = new NameAddress(sipURL_from);

        SipURL sipURL_contact = new SipURL(uSn, hostIp, hostPort);
        NameAddress contact_url = new NameAddress(sipURL_contact);

        Message invite = MessageFactory.createInviteRequest(provider, request_uri, to_url, from_url, contact_url, null);
        // Drops any Expires header the factory placed on the request before the Subject and body
        // are added.
        invite.removeExpiresHeader();

        // The session travels only in the Subject header, in the form name=user;session=<session>.
        SubjectHeader subjectHeader = new SubjectHeader("name=user;session=" + session);
        invite.setSubjectHeader(subjectHeader);

        String body = createBody(dSn, streamCode);
        invite.setBody("application/xml", body);

        this.invite = invite;
    }

    /**
     * Example: dSn "D1" and streamCode "0" give <Request Method="Real_Request"
     * Cmd="4101"><StandardNumber>D1</StandardNumber><Stream>0</Stream><LinkMode>2</LinkMode></Request>.
     */
    private String createBody(String dSn, String streamCode) {
        StringBuffer sb = new StringBuffer();
        sb.append("<Request Method=\"Real_Request\" Cmd=\"4101\">")
                .append("<StandardNumber>" + dSn + "</StandardNumber>")
                .append("<Stream>" + streamCode + "</Stream>")
                .append("<LinkMode>2</LinkMode>")
                .append("</Request>");
        return sb.toString();
    }

    /**
     * Each successful call replaces dialog, so callbacks still arriving for an earlier dialog are
     * then dropped by the d != dialog checks.
     */
    public void invite() throws Exception {
        try {
            if (error != null) {
                throw error;
            }
            dialog = new InviteDialog(provider, this);
            dialog.invite(invite);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            throw error;
        }
    }

    // ****************** Callback functions *******************

    @Override
    public void onDlgInvite(InviteDialog d, NameAddress callee, NameAddress caller, String body, Message msg) {

    }

    /**
     * This and the other empty callbacks below leave status and the listener untouched; only
     * provisional, 2xx, redirect, failure and timeout events on the current dialog are acted on.
     */
    @Override
    public void onDlgReInvite(InviteDialog d, String body, Message msg) {

    }

    @Override
    public void onDlgInviteProvisionalResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {
        if (d != dialog) {
            printLog("NOT the current dialog", 1);
            return;
        }
        if (sdp != null && sdp.length() != 0) remote_sdp = sdp;

        // 183 maps to onCallProgress and 180 to onCallRinging; any other provisional code only
        // updates remote_sdp.
        if (code == 183 && listener != null) {
            listener.onCallProgress(this, msg);
        }
        if (code == MessageCode.SIP_180 && listener != null) {
            listener.onCallRinging(this, msg);
        }
    }

    @Override
    public void onDlgReInviteProvisionalResponse(InviteDialog dialog, int code, String reason, String body, Message msg) {

    }

    @Override
    public void onDlgInviteSuccessResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {
        if (d != dialog) {
            printLog("NOT the current dialog", 1);
            return;
        }
        // If the call was closed before the 2xx arrived, a BYE ends the new dialog and the
        // listener hears nothing.
        if (isClosed()) {
            printLog("call already closed", 1);
            dialog.bye();
            return;
        }
        changeStatus(C_ACTIVE);
        if (sdp != null && sdp.length() != 0) remote_sdp = sdp;
        // The listener receives the raw sdp argument, which may be null or empty even when
        // remote_sdp still holds an earlier value.
        if (listener != null) listener.onCallAccepted(this, sdp, msg);
    }

    @Override
    public void onDlgReInviteSuccessResponse(InviteDialog dialog, int code, String reason, String body, Message msg) {

    }

    @Override
    public void onDlgInviteRedirectResponse(InviteDialog d, int code, String reason, MultipleHeader contacts, Message msg) {
        if (d != dialog) {
            printLog("NOT the current dialog", 1);
            return;
        }
        changeStatus(C_CLOSED);
        // Redirect ends the call; the Contact values are handed over for the listener to retry
        // elsewhere.
        if (listener != null) listener.onCallRedirected(this, reason, contacts.getValues(), msg);
    }

    @Override
    public void onDlgInviteFailureResponse(InviteDialog d, int code, String reason, Message msg) {
        if (d != dialog) {
            printLog("NOT the current dialog", 1);
            return;
        }
        changeStatus(C_CLOSED);
        if (listener != null) listener.onCallRefused(this, reason, msg);
    }

    @Override
    public void onDlgReInviteFailureResponse(InviteDialog dialog, int code, String reason, Message msg) {

    }

    @Override
    public void onDlgAck(InviteDialog dialog, String body, Message msg) {

    }

    @Override
    public void onDlgCall(InviteDialog dialog) {

    }

    @Override
    public void onDlgCancel(InviteDialog dialog, Message msg) {

    }

    @Override
    public void onDlgBye(InviteDialog dialog, Message msg) {

    }

    @Override
    public void onDlgByeSuccessResponse(InviteDialog dialog, int code, String reason, Message msg) {

    }

    @Override
    public void onDlgByeFailureResponse(InviteDialog dialog, int code, String reason, Message msg) {

    }

    @Override
    public void onDlgTimeout(InviteDialog d) {
        if (d != dialog) {
            printLog("NOT the current dialog", 1);
            return;
        }
        changeStatus(C_CLOSED);
        if (listener != null) listener.onCallTimeout(this);
    }

    @Override
    public void onDlgReInviteTimeout(InviteDialog dialog) {

    }

    /**
     * Closing the dialog does not change status; only redirect, failure and timeout set C_CLOSED.
     */
    @Override
    public void onDlgClosed(InviteDialog dialog) {

    }

}
