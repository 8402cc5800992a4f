package org.velredex.mcu.sip;

import org.velredex.mcu.listener.SipRegisterListener;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.header.SubjectHeader;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;
import org.zoolu.tools.Timer;
import org.zoolu.tools.TimerListener;

/**
 * SIP REGISTER (Registration with Registrar Server).
 * <p/>
 * This class acts as a SIP client, which sends a REGISTER request toward a registrar
 * and receives the response.
 * <p/>
 * Remark: the message can be both a REGISTER request or a de-REGISTER request ("Expires"
 * header value set to 0 for de-REGISTER).
 */
public class SipRegister extends BaseSipClient implements TransactionClientListener, TimerListener {

    /**
     * Default expiration time
     */
    protected int expire_time;


    /**
     * Default refresh time
     */
    protected int renew_time;

    /**
     * Registrar server
     */
    protected SipURL registrar;

    private SipRegisterListener listener;

    // ************************ Private attributes *************************

    /**
     * SipProvider
     */
    private SipProvider provider;

    /**
     * Message request
     */
    private Message request;

    /**
     * Registration timeout
     */
    Timer registration_to;

    Timer attempt_to;

    boolean loop;

    boolean is_running;

    int attempts;

    private Exception error;

    // ****************************** Costructors ******************************

    public SipRegister(String session, String sn, String dest_ip, int dest_port, SipRegisterListener listener) {

        // Construction failures are stored instead of thrown; the first register, unregister or
        // loopRegister call rethrows them.
        try {
            init(listener);
            createRequest(session, sn, dest_ip, dest_port);
        } catch (Exception e) {
            error = e;
        }
    }

    /**
     * Inits the register agent as UAC
     */
    void init(SipRegisterListener listener) {

        provider = MjSipProvider.sip_provider;
        this.listener = listener;

        // Both start at SipStack.default_expires until loopRegister replaces them.
        expire_time = SipStack.default_expires;
        renew_time = SipStack.default_expires;

        log = provider.getLog();
    }

    void createRequest(String session, String sn, String dest_ip, int dest_port) {
        String hostIp = provider.getViaAddress();
        int hostPort = provider.getPort();

        // The registrar URL is both the request URI and To. From and Contact use the same sn with
        // the local via address and port.
        registrar = new SipURL(sn, dest_ip, dest_port);
        NameAddress to_url = new NameAddress(registrar);

        SipURL sipURL_from = new SipURL(sn, hostIp, hostPort);
        NameAddress from_url = new NameAddress(sipURL_from);

        SipURL sipURL_contact = new SipURL(sn, hostIp, hostPort);
        NameAddress contact_url = new NameAddress(sipURL_contact);

        String subject = "name=user;session=" + session;

        Message register = MessageFactory.createRegisterRequest(provider, registrar, to_url, from_url, contact_url);
        register.setSubjectHeader(new SubjectHeader(subject));

        request = register;
    }

    // ****************************** Register functions ******************************

    /**
     * Sends initial REGISTER
     */
    public void register() throws Exception {
        register(expire_time);
    }

    /**
     * Sends de-REGISTER (un-register)
     */
    public void unregister() throws Exception {
        // Expires 0 asks the registrar to remove the binding. expire_time keeps its previous value
        // for later register() calls.
        register(0);
    }

    /**
     * Registers or de-REGISTERs,
     * using [request] message and setting the new expires value
     */
    private void register(int expire_time) throws Exception {
        try {
            if (error != null) {
                throw error;
            }
            // Only a positive value is saved. The same request object is reused, and its Expires
            // header is replaced on every call.
            if (expire_time > 0) {
                this.expire_time = expire_time;
                printLog("register with " + registrar + " for " + expire_time + " secs", 1);
            } else {
                printLog("unregistering registrar " + registrar, 1);
            }
            // add "Expires"
            request.setExpiresHeader(new ExpiresHeader(String.valueOf(expire_time)));

            //新建REGISTER事务，同时会发出事件

            TransactionClient t = new TransactionClient(provider, request, this);
            t.request();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores both times, clears any timer references and enables looping before sending the first
     * REGISTER. While looping, each answer starts a timer of renew_time seconds whose onTimeout
     * registers again: registration_to after a success, attempt_to after a failure or timeout.
     */
    public void loopRegister(int expire_time, int renew_time) throws Exception {
        this.expire_time = expire_time;
        this.renew_time = renew_time;
        attempt_to = null;
        registration_to = null;
        loop = true;
        is_running = true;
        register(expire_time);
    }

    /**
     * Clears loop only while is_running is true; otherwise the call has no effect.
     */
    public void halt() {
        if (is_running) loop = false;
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
        printLog(resp.getFirstLine());
        if (listener != null) {
            listener.onRegistrationProvisionalResponse(this, resp);
        }

    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {

        // Only REGISTER transactions are reported; responses to other methods are ignored.
        String method = tc.getTransactionMethod();
        // transaction REGISTER
        if (method.equals("REGISTER")) {
            StatusLine status = resp.getStatusLine();
            String result = status.getCode() + " " + status.getReason();
            printLog("Registration success: " + result, 1);
            if (loop) (registration_to = new Timer(renew_time * 1000L, this)).start();
            if (listener != null) {
                listener.onRegistrationSuccessResponse(this, resp);
            }
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {

        String method = tc.getTransactionMethod();
        // transaction REGISTER
        if (method.equals("REGISTER")) {
            StatusLine status = resp.getStatusLine();
            int code = status.getCode();
            String result = code + " " + status.getReason();
            printLog("Registration failure: " + result, 1);
            if (loop) (attempt_to = new Timer(renew_time * 1000L, this)).start();
            if (listener != null) {
                listener.onRegistrationFailureResponse(this, resp);
            }
        }
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        String method = tc.getTransactionMethod();
        // transaction REGISTER
        if (method.equals("REGISTER")) {
            printLog("Registration failure: " + "No response from server", 1);
            if (loop) (attempt_to = new Timer(renew_time * 1000L, this)).start();
            if (listener != null) {
                listener.onRegistrationTimeout(this);
            }
        }
    }

    /**
     * Re-registers only for this object's own timers and only while loop is set, using the current
     * expire_time. A send failure is reported to the listener as a registration timeout.
     */
    @Override
    public void onTimeout(Timer t) {

        if ((t == attempt_to || t == registration_to)
                && loop) {
            try {
                register();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onRegistrationTimeout(this);
            }
        }
    }
}
