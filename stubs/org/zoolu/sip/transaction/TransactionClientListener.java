/*
 * Stand-in for the MjSip stack's org.zoolu.sip.transaction.TransactionClientListener, which no
 * registry serves.
 */
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public interface TransactionClientListener {
	void onTransProvisionalResponse(TransactionClient tc, Message resp);

	void onTransSuccessResponse(TransactionClient tc, Message resp);

	void onTransFailureResponse(TransactionClient tc, Message resp);

	void onTransTimeout(TransactionClient tc);
}
