/*
 * Drives a tester screen for joining and leaving debug experiments. It shows the stored experiment
 * name, lets the user scan a code, and passes the scanned text to AdhocEditorUtils to enrol this
 * client. Network callbacks reach the UI through mHandler, either as posted Runnables or as
 * Message codes for handleMessage, which dismisses the shared progress dialog before acting. A
 * successful join stores the experiment name under CURRENT_EXP_KEY, then asks AdhocTracker for
 * fresh flags and closes the screen once they report success. Leaving clears that stored name, and
 * camera permission is checked or requested before the scanner opens.
 */
package com.fentenor.editor.testernew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentenor.abtest.R;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.adhocsdk.ExperimentFlags;
import com.fentenor.adhocsdk.OnAdHocReceivedData;
import com.fentenor.editor.AdhocEditorUtils;
import com.fentenor.editor.IAdhocDebug;
import com.fentenor.editor.testernew.share.AdhocShareUtils;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class AdhocDebugActivity extends Activity implements Handler.Callback, View.OnClickListener {

    /**
     * SCAN_CODE and REQUEST_CAMERA_CODE both equal 1 but arrive through separate callbacks
     * (activity results versus permission results), so they are never compared with each other.
     */
    public static final int SCAN_CODE = 1;// 扫码请求值
    /**
     * These are Message what-codes for mHandler; the four values 0 to 3 must stay distinct because
     * handleMessage switches on them.
     */
    public static final int SUCCESS_JOIN_EXP = 1;// 成功加入实验
    public static final int FAIL_JOIN_EXP = 0;// 加入实验失败
    public static final int UPDATE_FLAG_SUCCESS = 2;// 更新flag成功
    public static final int UPDATE_FLAG_FAILED = 3;// 更新flag失败
    public static final int REQUEST_CAMERA_CODE = 1;

    private static final String TAG = "AdhocDebugActivity";
    private TextView mTvStatus, mTvScannerResult, mTvStatusTips, mTvVersionName, mTvVersionNew;// 状态文字框
    private Button mBtnEditor;
    /**
     * Created in initViews on the main thread, so Messages and Runnables sent from SDK callbacks
     * run on that thread.
     */
    private Handler mHandler;// 用以更新UI
    /**
     * Read once in getClientId; an empty value closes the screen.
     */
    private String mClientid;// 存一份客户端ID
    private Context mContext;
    /**
     * Created lazily and reused by showLoadingDialog, so one dialog serves the join, exit and
     * flag-loading steps.
     */
    private ProgressDialog mProgressDialog;

    /**
     * An empty stored value means no experiment is joined; deleteForceClient writes an empty
     * string on exit rather than removing the key.
     */
    private static String CURRENT_EXP_KEY = "current_exp";// 当前实验名在本地存储中的key

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adhoc_debug);
        AdhocCacheUtils.init(this);
        initViews();
        // The client ID check runs after initViews, so a missing ID still starts the version
        // request; that callback checks isFinishing before touching the views.
        getClientId();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private void initViews() {

        // Without an explicit Looper the Handler binds to the current thread's looper, here the
        // main thread, and routes every message to handleMessage.
        mHandler = new Handler(this);
        mContext = getApplicationContext();
        mTvStatus = findViewById(R.id.tv_status);
        mTvScannerResult = findViewById(R.id.tv_scan_result);
        mTvStatusTips = findViewById(R.id.tv_status_tip);
        mTvVersionName = findViewById(R.id.tv_adhoc_sdk_version_name);
        mTvVersionNew = findViewById(R.id.tv_adhoc_sdk_new_version);
        mBtnEditor = findViewById(R.id.btn_editor);

        mBtnEditor.setOnClickListener(this);
        refreshBtnEditorState();

        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_quit_experiment).setOnClickListener(this);

        // Restores the experiment state saved by an earlier join, so reopening the screen shows it
        // without a network call.
        String expName = AdhocShareUtils.getInstance().getString(this, CURRENT_EXP_KEY);
        if (!TextUtils.isEmpty(expName)) {
            mTvStatus.setText(getStatusResult(expName));
            mTvStatusTips.setText(R.string.adhoc_tester_tips_3);
            findViewById(R.id.btn_quit_experiment).setVisibility(View.VISIBLE);
        } else {
            mTvStatusTips.setText(R.string.adhoc_tester_tips_1);
            mTvStatus.setText(R.string.adhoc_no_experiments);
            findViewById(R.id.btn_quit_experiment).setVisibility(View.GONE);
        }

        mTvVersionName.setText(String.format("SDK版本号：%s", AdhocTracker.getCurrentVersion()));
        // Asynchronous check; the new-version label keeps its layout state unless a newer tag is
        // reported.
        getLatestVersion();
    }

    /**
     * When AdhocEditorUtils.isMin() is true the button is hidden, but its text is still updated;
     * nothing here makes it visible again. The label follows the current editing flag, so after
     * the toggle in onClick it names the opposite action.
     */
    private void refreshBtnEditorState() {
        if (AdhocEditorUtils.isMin()) {
            mBtnEditor.setVisibility(View.GONE);
        }
        mBtnEditor.setText(AdhocEditorUtils.isEditing() ? R.string.adhoc_tester_editor_out : R.string.adhoc_tester_editor_in);
    }


    private String getStatusResult(String expName) {
        // The experiment name replaces the placeholder in adhoc_enter_experiment_tip; for example,
        // "exp_a" produces the tip text with exp_a inserted.
        return String.format(getString(R.string.adhoc_enter_experiment_tip), expName);
    }

    private void dealScanResult(int resultCode, Intent data) {
        if (data == null) {
            AdhocT.i("接受的数据为空");
            return;
        }
        if (resultCode == RESULT_OK) {
            String qrCode = data.getStringExtra("result");
            AdhocT.e("dealScanResult: qrCode =" + qrCode);
            // Only a non-empty result extra containing the substring 23462 is forwarded to
            // save2Server; any other scanned text is dropped after the log line.
            if (!TextUtils.isEmpty(qrCode) && qrCode.indexOf("23462") != -1) {
                save2Server(qrCode);
            }
        } else if (resultCode == RESULT_CANCELED) {
            mTvScannerResult.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are forwarded; the scanner is the only activity this screen
        // starts for a result.
        if (resultCode == RESULT_OK) {
            dealScanResult(resultCode, data);
        }
    }

    /**
     * 调用二维码扫描界面
     */
    private void startScanCode() {
        // The scanner returns its text in the "result" extra, which dealScanResult reads.
        Intent intent = new Intent(AdhocDebugActivity.this, AdhocCaptureActivity.class);
        startActivityForResult(intent, SCAN_CODE);
    }

    /**
     * -- 获取客户端ID
     */
    private void getClientId() {
        mClientid = AdhocTracker.getClientId();
        // Without a client ID the screen cannot enrol anything, so a toast explains and finish()
        // closes it.
        if (TextUtils.isEmpty(mClientid)) {
            AdhocToaster.toast(mContext, getString(R.string.adhoc_client_id_empty_tips));
            finish();
        }
    }

    /**
     * 获取最新的SDK版本
     */
    private void getLatestVersion() {
        AdhocEditorUtils.getNewVersion(new IAdhocDebug() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {

                try {

                    // The reply can arrive after the user has left; returning early avoids posting
                    // view updates to a finishing activity.
                    if (isFinishing()) {
                        return;
                    }

                    JSONObject object = new JSONObject(result);
                    // optString yields an empty string for a missing tag_name, in which case no
                    // version comparison is made.
                    String new_version = object.optString("tag_name");
                    if (!TextUtils.isEmpty(new_version)) {
                        // Compares the running SDK version with the reported tag; only a true
                        // result shows the label.
                        boolean newVersion = AdhocEditorUtils.isHasNewVersion(AdhocTracker.getCurrentVersion(), new_version);
                        if (newVersion) {
                            // The view change is posted through mHandler so it runs on the main
                            // thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTvVersionNew.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }


    private void save2Server(String str) {
        // The dialog stays up until handleMessage dismisses it on FAIL_JOIN_EXP or
        // SUCCESS_JOIN_EXP.
        showLoadingDialog(getString(R.string.adhoc_dialog_loading));
        AdhocEditorUtils.intoDebugExperiment(str, new IAdhocDebug() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String name = jsonObject.optString("experiment_name");
                    String id = jsonObject.optString("experiment_id");
                    // Falls back from name to ID to the literal "unknown". For example, name ""
                    // and id "42" gives "42", and both empty gives "unknown".
                    String value = TextUtils.isEmpty(name) ? id : name;
                    value = TextUtils.isEmpty(value) ? "unknown" : value;
                    Message msg = Message.obtain();
                    Bundle bun = new Bundle();
                    bun.putString("exp", value);
                    msg.what = SUCCESS_JOIN_EXP;
                    msg.setData(bun);
                    // A Message is sent instead of touching views here, so handleMessage performs
                    // the UI update on the main thread.
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    //do nothing
                }
            }

            @Override
            public void onFailed(String s) {
                Bundle bun = new Bundle();
                // The server's failure text travels in the "reason" extra and is later inserted
                // into adhoc_join_experiment_failed.
                bun.putString("reason", s);
                Message msg = mHandler.obtainMessage();
                msg.what = FAIL_JOIN_EXP;
                msg.setData(bun);
                mHandler.sendMessage(msg);
            }
        });

    }


    private void deleteForceClient() {
        showLoadingDialog(getString(R.string.adhoc_dialog_loading));
        AdhocEditorUtils.exitDebugExperiment(new IAdhocDebug() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String s) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismiss();
                            // Storing an empty name and restoring the tips and the hidden quit
                            // button matches the no-experiment branch of initViews, so reopening
                            // the screen shows the same state.
                            AdhocShareUtils.getInstance().saveString(mContext, CURRENT_EXP_KEY, "");
                            mTvStatusTips.setText(R.string.adhoc_tester_tips_1);
                            mTvStatus.setText(R.string.adhoc_no_experiments);
                            findViewById(R.id.btn_quit_experiment).setVisibility(View.GONE);
                            AdhocToaster.toast(mContext, getString(R.string.adhoc_exit_experiment_success));
                        } catch (Exception e) {
                            // Errors during the UI update are logged and swallowed so the callback
                            // does not crash the screen.
                            AdhocT.e(e);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final String s) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismiss();
                            // The failure text s fills the adhoc_exit_experiment_failed format; s
                            // is declared final so this Runnable can capture it.
                            String tips = String.format(getString(R.string.adhoc_exit_experiment_failed), s);
                            AdhocToaster.toast(mContext, tips);
                        } catch (Exception e) {
                            AdhocT.e(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_editor) {

            // Flips the editing flag, relabels the button, then closes this screen.
            boolean isDebug = AdhocEditorUtils.isEditing();
            AdhocEditorUtils.setEditing(!isDebug);
            refreshBtnEditorState();
            finish();

        } else if (id == R.id.btn_scan) {
            try {

                String permission = Manifest.permission.CAMERA;
                // If the permission is granted, scanning starts at once. After an earlier denial
                // an explanation dialog comes first; otherwise the system prompt is requested and
                // its answer arrives in onRequestPermissionsResult.
                if (AdhocUtil.check(this, permission)) {
                    startScanCode();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    secondDeniedPermissionAlert(permission, REQUEST_CAMERA_CODE);
                } else {
                    AdhocUtil.requestPermission(this, permission, REQUEST_CAMERA_CODE);
                }

            } catch (Throwable t) {
                // If the permission check itself throws, the scanner is started anyway.
                startScanCode();
            }

        } else if (id == R.id.btn_quit_experiment) {
            deleteForceClient();
        }
    }


    @Override
    public boolean handleMessage(Message message) {
        // Every message first dismisses the progress dialog; the SUCCESS_JOIN_EXP branch then
        // shows it again while flags load.
        dismiss();
        switch (message.what) {
            case FAIL_JOIN_EXP:
                Bundle bundle = message.getData();
                // Without data the reason falls back to the adhoc_failed_unknown string.
                if (bundle != null) {
                    String reason = bundle.getString("reason");
                    reason = String.format(getString(R.string.adhoc_join_experiment_failed), reason);
                    AdhocToaster.toast(mContext, reason);
                } else {
                    String reason = String.format(getString(R.string.adhoc_join_experiment_failed), getString(R.string.adhoc_failed_unknown));
                    AdhocToaster.toast(mContext, reason);
                }
                break;
            case SUCCESS_JOIN_EXP:
                // expName starts empty, so a message without data still formats and stores a blank
                // name, which initViews later reads as no experiment.
                String expName = "";
                Bundle bundleE = message.getData();
                if (bundleE != null) {
                    expName = bundleE.getString("exp");
                }
                mTvStatusTips.setText(R.string.adhoc_tester_tips_3);
                mTvStatus.setText(getStatusResult(expName));
                AdhocShareUtils.getInstance().saveString(mContext, CURRENT_EXP_KEY, expName);
                AdhocToaster.toast(mContext, getString(R.string.adhoc_joined_experiment));
                showLoadingDialog(getString(R.string.adhoc_get_flag_tip_message));
                // The flag outcome comes back as a new message, so it is handled again here under
                // UPDATE_FLAG_SUCCESS or UPDATE_FLAG_FAILED.
                AdhocTracker.asyncGetFlag(new OnAdHocReceivedData() {
                    @Override
                    public void onReceivedData(ExperimentFlags experimentFlags) {
                        // Any flag state other than the exact string EXPERIMENT_OK counts as a
                        // failure.
                        boolean isSuccess = experimentFlags.getFlagState().equals("EXPERIMENT_OK");
                        mHandler.sendEmptyMessage(isSuccess ? UPDATE_FLAG_SUCCESS : UPDATE_FLAG_FAILED);
                    }
                });

                break;
            case UPDATE_FLAG_SUCCESS:
                AdhocToaster.toast(mContext, getString(R.string.adhoc_common_success));
                // Only a successful flag refresh closes the screen; a failure leaves it open with
                // a toast.
                finish();
                break;
            case UPDATE_FLAG_FAILED:
                AdhocToaster.toast(mContext, getString(R.string.adhoc_commmon_failed));
                break;

        }
        // Returning false lets the Handler's own handleMessage also receive the message.
        return false;
    }

    /**
     * Shown after an earlier denial. OK re-requests the permission with the same request code, and
     * Cancel only shows the no-permission toast.
     */
    private void secondDeniedPermissionAlert(final String permission, final int requestCode) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.adhoc_warning)
                .setMessage(R.string.adhoc_camera_permission_tip_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdhocUtil.requestPermission(AdhocDebugActivity.this, permission, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRequestCameraPermissionError();
                    }
                }).create().show();
    }

    private void showRequestCameraPermissionError() {
        AdhocToaster.toast(this, getString(R.string.adhoc_camera_no_permission_tip));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_CODE:
                // Empty result arrays are treated as a denial.
                if (permissions.length == 0 || grantResults.length == 0) {
                    showRequestCameraPermissionError();
                    return;
                }
                // This request code asks for a single permission, so the first result decides.
                int result = grantResults[0];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startScanCode();
                } else {
                    showRequestCameraPermissionError();
                }

                break;
        }
    }

    private static class AdhocHandler extends Handler {

        public AdhocHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Reuses one ProgressDialog and only changes its message; nothing is shown once the activity
     * is finishing.
     */
    public void showLoadingDialog(String message) {
        if (!isFinishing()) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
    }

    public void dismiss() {
        // Does nothing if no dialog was ever created or the activity is finishing.
        if (!isFinishing() && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
