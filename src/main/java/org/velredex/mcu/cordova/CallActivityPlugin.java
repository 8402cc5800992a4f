/*
 * Bridges JavaScript calls from a Cordova web view to native Android features: SIP registration,
 * launching the playback screen, dialing, SMS, picture download, version checks, clipboard access
 * and device identifiers. execute matches the action name case-insensitively and passes the JSON
 * arguments to one private handler. That handler answers through the CallbackContext, either at
 * once or from a UI-thread or thread-pool runnable. The first registration request installs a
 * broadcast receiver that turns register success, failure and timeout broadcasts into toasts and
 * clears the keep-screen-on flag. State kept across calls is the receiver and binding flags, the
 * register helper, the bound RegisterService delivered via onConnected and onDisconnected, and one
 * reusable toast.
 */
package org.velredex.mcu.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.velredex.mcu.RegisterServiceActivity;
import org.velredex.mcu.TransferActivity;
import org.velredex.mcu.assist.AndroidUtils;
import org.velredex.mcu.assist.Download;
import org.velredex.mcu.assist.StringUtils;
import org.velredex.mcu.service.RegisterService;

/**
 * Implements RegisterService.Client.Callback so the register helper can hand the bound service
 * back to this plugin.
 */
public class CallActivityPlugin extends CordovaPlugin implements RegisterService.Client.Callback {

    public final static String TAG = "MSP/CallActivityPlugin";
    /**
     * Action names that JavaScript passes to execute; matching ignores case, so "SIPREGISTER" also
     * selects the register handler.
     */
    public final static String ACTION_REGISTER = "sipRegister";
    public final static String ACTION_PLAY = "play";
    public final static String ACTION_VERSION = "checkVersion";
    public final static String ACTION_CHECK_UPDATE = "checkUpdate";
    public final static String ACTION_PHONE = "call";
    public final static String ACTION_MESSAGE = "message";
    public final static String ACTION_PIC_DOWN = "downPicture";
    public final static String ACTION_DEV_INFO = "deviceInfo";
    public final static String ACTION_DEV_ID = "deviceId";
    public final static String ACTION_COPY = "actionCopy";
    public final static String ACTION_PASTE = "actionPaste";

    /**
     * Intent actions admitted by the receiver's filter; broadcasts with any other action never
     * reach onReceive.
     */
    protected final static String ACTION_REGISTER_SUCCESS = "register.success";
    protected final static String ACTION_REGISTER_FAILURE = "register.failure";
    protected final static String ACTION_REGISTER_TIMEOUT = "register.timeout";

    /**
     * Value of the third checkUpdate argument that asks for the "already latest" toast when no
     * newer version exists.
     */
    private final static String SHOW="1";

    /**
     * Created lazily by showInfo on the UI thread and then reused, so a new message replaces the
     * text of the current toast.
     */
    protected Toast mToast;

    /**
     * Set by onConnected and cleared by onDisconnected; null while no register service is bound.
     */
    protected RegisterService mService;

    /**
     * Ensures the receiver is added only once, and tells onDestroy whether there is anything to
     * unregister.
     */
    private boolean receiverRegistered = false;

    /**
     * False until the first register call builds the helper; later register calls reuse that
     * helper through restart.
     */
    private boolean regBound = false;

    /**
     * Assigned in register's UI-thread runnable; non-null whenever regBound is true.
     */
    private RegisterServiceActivity.Helper helper = null;


    /**
     * Returns true for every recognized action, even when the handler later reports an error
     * through the callback; returning false tells Cordova the action is not handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
        Log.i(TAG, "ACTION:" + action);
        boolean isExeccute = false;
        if (action.equalsIgnoreCase(ACTION_REGISTER)) {
            // 注册广播
            if (!receiverRegistered) {
                // Installed before registration starts, so outcome broadcasts sent from then on
                // reach onReceive.
                registerReceiver();
            }
            return register(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_PLAY)) {
            return play(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_VERSION)) {
            return version(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_CHECK_UPDATE)) {
            return checkUpdate(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_PHONE)) {
            return phone(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_MESSAGE)) {
            return message(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_PIC_DOWN)) {
            return downPicture(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_DEV_INFO)) {
            return deviceInfo(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_DEV_ID)) {
            return deviceId(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_COPY)) {
            return copy(action, args, callbackContext);
        } else if(action.equalsIgnoreCase(ACTION_PASTE)) {
            return paste(action, args, callbackContext);
        }
        // Reached only when no action name matched, so the result stays false.
        return isExeccute;
    }

    /**
     * 获取设备ID
     */
    private boolean deviceId(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Runs on Cordova's thread pool, keeping the lookup off the thread that called execute;
        // any exception becomes an error callback with a fixed message.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceId = AndroidUtils.getDeviceId(cordova.getActivity());
                    callbackContext.success(deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("deviceId failure");
                }
            }
        });
        // True only means the action was accepted; the id arrives asynchronously from the
        // runnable.
        return true;
    }

    /**
     * 获取设备信息
     */
    private boolean deviceInfo(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Same pattern as deviceId: the pool thread fetches the info string and answers success or
        // a fixed error.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceInfo = AndroidUtils.getDeviceInfo(cordova.getActivity());
                    callbackContext.success(deviceInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("deviceInfo failure");
                }
            }
        });
        return true;
    }

    /**
     * Reads the image URL from args[0]; if that argument is missing, the outer catch sends the
     * error callback before any thread starts.
     */
    private boolean downPicture(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            final String url = args.getString(0);
            // The UI-thread runnable only starts a plain worker thread, so the network fetch and
            // file write run off the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        try {
                            new Thread() {
                                public void run() {
                                    Bitmap mBitmap = null;
                                    try {
                                        // Decodes the fetched stream into a bitmap and saves it
                                        // under a name built from the current millisecond time; a
                                        // time of 1234 gives 1234.jpg.
                                        mBitmap = BitmapFactory.decodeStream(Download.getImageStream(url));
                                        Download.saveFile(mBitmap, System.currentTimeMillis()+".jpg");
                                        // showInfo posts to the UI thread itself, so calling it
                                        // from this worker thread is fine.
                                        showInfo("图片下载成功");
                                        callbackContext.success();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showInfo("图片下载失败");
                                        callbackContext.error("downPicture failure");
                                    }
                                };
                            }.start();
                        } catch (Exception e) {
                            // Reached when starting the worker thread throws; download errors are
                            // handled inside the thread's run.
                            e.printStackTrace();
                            showInfo("图片下载失败");
                        }
                }
            });
        } catch (Exception e) {
            // Reached when args has no string at index 0.
            e.printStackTrace();
            callbackContext.error("downPicture failure");
        }
        return true;
    }

    /**
     * 拨打电话
     */
    private boolean phone(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            // Builds a tel: URI from args[0], so 12345 becomes tel:12345; ACTION_CALL dials
            // directly instead of opening the dialer and needs the CALL_PHONE permission.
            final String phone = args.getString(0);
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Request code 1 is shared by phone, message and play, and onActivityResult
                    // does not tell them apart.
                    cordova.startActivityForResult(CallActivityPlugin.this, intent,
                            1);
                    // Success means the call intent was launched, not that a call took place.
                    callbackContext.success();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("phone failure");
        }

        return true;
    }

    /**
     * 发送短信
     */
    private boolean message(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            final String mobile = args.getString(0);
            // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to args[0]; nothing
            // is sent by this code.
            final Uri smsToUri = Uri.parse("smsto:"+mobile);
            final Intent intent = new Intent( Intent.ACTION_SENDTO, smsToUri );
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    cordova.startActivityForResult(CallActivityPlugin.this, intent,
                            1);
                    // As with phone, success is reported once the intent has been launched.
                    callbackContext.success();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("message failure");
        }
        return true;
    }

    /**
     * sip注册
     */
    private boolean register(String action, JSONArray args,
                             final CallbackContext callbackContext) {
        // Expects four positional strings: account id, password, port and domain; with fewer than
        // four, getString throws before anything is posted and the error callback fires.
        try {
            final String accountId = args.getString(0);
            final String pwd = args.getString(1);
            final String port = args.getString(2);
            final String domain = args.getString(3);
            final String[] strArr = new String[]{accountId,pwd,port,domain};
            // regBound and helper are read and written only inside this UI-thread runnable, so
            // repeated register calls are handled in order on one thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first call builds the helper with this plugin as its callback, gives it
                    // the credentials and starts it; later calls pass the new credentials to
                    // restart on the same helper.
                    if (!regBound) {
                        helper = new RegisterServiceActivity.Helper(cordova.getActivity(),
                                CallActivityPlugin.this);
                        helper.setArgs(strArr);
                        helper.onStart();
                        regBound = true;
                    } else {
                        helper.restart(strArr);
                    }
                    // Success is sent as soon as the helper is started or restarted, before any
                    // registration outcome is known.
                    callbackContext.success();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("register error");
        }
        return true;
    }

    /**
     * 启动播放界面
     */
    private boolean play(String action, JSONArray args, final CallbackContext callbackContext) {
        // Copies six positional string arguments into named extras for TransferActivity; if any is
        // missing, the error callback fires and no activity starts.
        try {
            final Intent intent = new Intent().setClass(cordova.getActivity(), TransferActivity.class);
            String sessionId = args.getString(0);
            String ccsIp = args.getString(1);
            String ccsPort = args.getString(2);
            String userSn = args.getString(3);
            String devSn = args.getString(4);
            String devName = args.getString(5);
            intent.putExtra("session", sessionId);
            intent.putExtra("ccsIp", ccsIp);
            intent.putExtra("ccsPort", ccsPort);
            intent.putExtra("userSn", userSn);
            intent.putExtra("devSn", devSn);
            intent.putExtra("devName", devName);
            // Launched from the UI thread with this plugin as the result receiver, so the
            // activity's result is routed to onActivityResult.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cordova.startActivityForResult(CallActivityPlugin.this, intent,
                            1);
                    callbackContext.success();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("play error");
        }
        return true;
    }

    /**
     * 获取当前版本
     */
    private boolean version(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            // Sends the string from AndroidUtils.getVersionNameAndCode as the success value.
            String version = AndroidUtils.getVersionNameAndCode(cordova.getActivity());
            callbackContext.success(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Arguments are the server version code as a string, the download URL and the show flag; a
     * non-numeric code throws NumberFormatException, which leads to the error callback.
     */
    private boolean checkUpdate(final String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            int localCode = AndroidUtils.getVersionCode(cordova.getActivity());
            int serverCode = Integer.valueOf(args.getString(0));
            final String url = args.getString(1);
            final String show = args.getString(2);
            // Only a strictly higher server code prompts an update: with local code 5, server 6
            // shows the dialog, while 5 or 4 does not.
            if (serverCode > localCode) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Errors while building or showing the dialog only produce a toast,
                        // because the callback is answered outside this runnable.
                        try {
                            UpdateDialog updateDialog = new UpdateDialog(cordova.getActivity(), url);
                            updateDialog.showNoticeDialog();
                        } catch (Exception e2) {
                            showInfo("下载失败，请稍后再试.");
                        }
                    }
                });
            } else if(StringUtils.isNotBlank(show) && SHOW.equals(show)) {
                showInfo("当前已是最新版本");
            }
            // Success is sent whether or not an update was offered.
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("checkUpdate failure");
        }
        return true;
    }

    private boolean copy(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            final String text = args.getString(0);
            // The clipboard write runs on the UI thread, while success carrying the same text is
            // sent right away without waiting for it; a failed copy only shows a toast.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ClipboardUtils.copyToClipboard(cordova.getActivity(), text);
                        showInfo("已复制到粘贴板");
                    } catch (Exception e) {
                        showInfo("复制失败");
                    }
                }
            });
            callbackContext.success(text);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("copy failure");
        }
        return true;
    }

    private boolean paste(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            // Reads the clipboard on the thread that called execute and returns its text as the
            // success value; any exception leads to the error callback.
            String text = ClipboardUtils.getFromClipboard(cordova.getActivity());
            callbackContext.success(text);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("paste failure");
        }
        return true;
    }

    /**
     * Receives results for activities launched with request code 1; every result code falls into
     * the empty default, so results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            default:
                break;
        }
    }

    @Override
    public void onConnected(RegisterService service) {
        mService = service;
    }

    @Override
    public void onDisconnected() {
        this.mService = null;
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            cordova.getActivity().unregisterReceiver(registerReceiver);
        }
    }

    /**
     * One filter covers the three register outcome actions; the shared receiver is registered on
     * the Cordova activity, and the flag is then set for execute and onDestroy.
     */
    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REGISTER_TIMEOUT);
        filter.addAction(ACTION_REGISTER_FAILURE);
        filter.addAction(ACTION_REGISTER_SUCCESS);
        cordova.getActivity().registerReceiver(registerReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Turns register outcome broadcasts into toasts; every branch clears FLAG_KEEP_SCREEN_ON so
     * the screen can turn off again.
     */
    private final BroadcastReceiver registerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Timeouts show a fixed message that includes code 504.
            if (action.equalsIgnoreCase(ACTION_REGISTER_TIMEOUT)) {
                showInfo("用户会话注册超时(err:[504])");
                cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (action.equalsIgnoreCase(ACTION_REGISTER_FAILURE)) {
                // Failure broadcasts carry optional code and msg string extras: code 452 gets the
                // session-expired text, and any other non-blank code is shown with msg, so code
                // 403 with msg Forbidden shows err:[403],msg:[Forbidden].
                final String code = intent.getStringExtra("code");
                final String msg = intent.getStringExtra("msg");
                if (StringUtils.isNotBlank(code)) {
                    if (code.equals("452")) {
                        showInfo("用户会话已过期，(err:[" + code + "], msg:[session expire])");
                    } else {
                        showInfo("用户会话注册失败(err:[" + code + "],msg:[" + msg + "])");
                    }
                } else {
                    // A missing or blank code gives the generic failure text.
                    showInfo("用户会话注册失败");
                }
                cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // Reached for the success action, the only other action the filter admits; it
                // shows no toast.
                cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

    };

    /**
     * Can be called from any thread because it posts to the UI thread. The first call creates a
     * centered short toast, and later calls only update its text and duration before showing it
     * again.
     */
    protected void showInfo(final String info) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(cordova.getActivity(), info, Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                } else {
                    mToast.setText(info);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                }
                mToast.show();
            }
        });
    }
}
