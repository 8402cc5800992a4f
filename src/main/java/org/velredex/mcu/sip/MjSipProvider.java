/*
 * Sets up the global SipStack and one shared SipProvider that SipInvite, SipMessage and
 * SipRegister read from the public static field sip_provider. getInstance creates the singleton
 * lazily. Its constructor runs setSipStack and then newSipProvider, so the stack settings are in
 * place before the provider is built. reInstance rebuilds the instance and provider, but only when
 * an instance already exists. isInit reports whether the last build finished without an exception.
 */
package org.velredex.mcu.sip;

import android.util.Log;

import org.videolan.vlc.VLCApplication;
import org.zoolu.net.IpAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

public class MjSipProvider {
    private static final String TAG = "MSP/MjSipProvider";
    /**
     * The same array becomes the SipStack default and is also passed to the SipProvider
     * constructor; its first entry, tcp, is the one logged as the default.
     */
    public static final String[] default_transport_protocols = {
            "tcp",
            "udp"};// 指定SipProvider使用的默认传输协议组
    private static MjSipProvider mSip = null;
    /**
     * Replaced on every newSipProvider run; clients read it once in their init, so objects built
     * earlier keep the older provider.
     */
    public static SipProvider sip_provider = null;
    /**
     * Static, so it reflects the most recent build: true once newSipProvider completes, false if
     * init caught an exception.
     */
    private static boolean is_init = false;
    private int opt_debug_level = 100;

    private String opt_log_path = null;
    private String opt_via_addr = "AUTO-CONFIGURATION";
    private int opt_host_port = SipStack.default_port;
    private String host_addr = "0.0.0.0";
    protected String opt_outbound_proxy = null;

    protected SipURL outbound_proxy = null;

    private MjSipProvider(String via_addr, int host_port) {
        init(via_addr, host_port);
    }

    /**
     * Once an instance exists, the arguments are ignored. The unlocked null check skips locking
     * after creation, and syncInit checks again under the class lock so that concurrent first
     * calls build one instance.
     */
    public static MjSipProvider getInstance(String via_addr, int host_port) {
        if (mSip == null) {
            syncInit(via_addr, host_port);
        }
        return mSip;
    }

    private static synchronized void syncInit(String via_addr, int host_port) {
        if (mSip == null) {
            mSip = new MjSipProvider(via_addr, host_port);
        }
    }

    /**
     * Does nothing before the first getInstance; otherwise it reruns stack setup and creates a new
     * sip_provider.
     */
    public static synchronized void reInstance(String via_addr, int port) {
        if (mSip != null) {
            mSip = null;
            syncInit(via_addr, port);
        }
    }

    /**
     * Exceptions are swallowed here, so construction never throws; callers must check isInit.
     */
    private void init(String via_addr, int host_port) {
        try {
            setSipStack();
            newSipProvider(via_addr, host_port);
        } catch (Exception e) {
            e.printStackTrace();
            is_init = false;
        }
    }

    void newSipProvider(String via_addr, int host_port) {
        if (via_addr != null && !via_addr.equalsIgnoreCase("AUTO-CONFIGURATION")) {
            opt_via_addr = via_addr;
        } else {
            try {
                opt_via_addr = IpAddress.getLocalHostAddress().toString();
            } catch (Exception e) {
                e.printStackTrace();
                opt_via_addr = host_addr;
            }
        }

        // A port of 0 or below means the stack default; for example 0 gives SipStack.default_port,
        // while 5070 stays 5070.
        if (host_port <= 0) {
            opt_host_port = SipStack.default_port;
        } else {
            opt_host_port = host_port;
        }

        sip_provider = new SipProvider(opt_via_addr, opt_host_port, default_transport_protocols, host_addr);
        is_init = true;

        Log.i(TAG, "SipProvider instance:opt_via_addr=<" + opt_via_addr + ">");
        Log.i(TAG, "SipProvider instance:opt_host_port=<" + opt_host_port + ">");
        Log.i(TAG, "SipProvider instance:host_addr=<" + host_addr + ">");
        Log.i(TAG, "SipProvider default protocols:" + default_transport_protocols[0]);
    }

    /**
     * SipStack.init() runs first, so the static settings assigned after it are the ones the
     * provider sees.
     */
    void setSipStack() {
        SipStack.init();
        SipStack.alternative_transaction_id = true;
        SipStack.on_dialog_route = true;
        SipStack.use_rport = true;
        SipStack.force_rport = true;
        SipStack.default_transport_protocols = default_transport_protocols;

        opt_log_path = VLCApplication.getPath("log");
        SipStack.log_path = opt_log_path;
        SipStack.debug_level = opt_debug_level;
        Log.i(TAG, "SipStack init,logpath:" + opt_log_path);
    }

    public boolean isInit() {
        return is_init;
    }
}
