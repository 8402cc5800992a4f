/*
 * Stand-in for the MjSip stack's org.zoolu.sip.dialog.InviteDialogListener, which no registry
 * serves. Of these, InviteDialog calls the INVITE's provisional, success, redirect, failure and
 * timeout callbacks, and onDlgClosed once its BYE is answered.
 */
package org.zoolu.sip.dialog;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.MultipleHeader;
import org.zoolu.sip.message.Message;

public interface InviteDialogListener {
	void onDlgInvite(InviteDialog dialog, NameAddress callee, NameAddress caller, String body, Message msg);

	void onDlgReInvite(InviteDialog dialog, String body, Message msg);

	void onDlgInviteProvisionalResponse(InviteDialog dialog, int code, String reason, String body, Message msg);

	void onDlgReInviteProvisionalResponse(InviteDialog dialog, int code, String reason, String body, Message msg);

	void onDlgInviteSuccessResponse(InviteDialog dialog, int code, String reason, String body, Message msg);

	void onDlgReInviteSuccessResponse(InviteDialog dialog, int code, String reason, String body, Message msg);

	void onDlgInviteRedirectResponse(InviteDialog dialog, int code, String reason, MultipleHeader contacts, Message msg);

	void onDlgInviteFailureResponse(InviteDialog dialog, int code, String reason, Message msg);

	void onDlgReInviteFailureResponse(InviteDialog dialog, int code, String reason, Message msg);

	void onDlgAck(InviteDialog dialog, String body, Message msg);

	void onDlgCall(InviteDialog dialog);

	void onDlgCancel(InviteDialog dialog, Message msg);

	void onDlgBye(InviteDialog dialog, Message msg);

	void onDlgByeSuccessResponse(InviteDialog dialog, int code, String reason, Message msg);

	void onDlgByeFailureResponse(InviteDialog dialog, int code, String reason, Message msg);

	void onDlgTimeout(InviteDialog dialog);

	void onDlgReInviteTimeout(InviteDialog dialog);

	void onDlgClosed(InviteDialog dialog);
}
