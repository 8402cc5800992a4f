/*
 * Stand-in for the MjSip stack's settings (org.zoolu.sip.provider.SipStack), which no registry
 * serves. The defaults are the field values; callers change them after init().
 */
package org.zoolu.sip.provider;

public class SipStack {
	public static int default_port = 5060;
	/** seconds */
	public static int default_expires = 3600;
	public static String[] default_transport_protocols = {"udp", "tcp"};
	/** milliseconds a client transaction waits for its final response (64 * T1) */
	public static long transaction_timeout = 32000;
	public static String log_path = null;
	public static int debug_level = 1;
	public static boolean use_rport = false;
	public static boolean force_rport = false;
	public static boolean alternative_transaction_id = false;
	public static boolean on_dialog_route = false;

	public static void init() {
	}
}
