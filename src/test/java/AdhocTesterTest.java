/*
 * Drives the debug screen, the QR scanner and the version compare under Robolectric, with a local
 * HTTP server started once for the class on port 23462 and stopped after it. Server answers come
 * on request threads, so tests poll with await, which also runs the main looper so that work
 * posted there takes effect. scanned fakes the scanner's result instead of running the camera.
 */
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.fentenor.editor.AdhocEditorUtils.isHasNewVersion;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentenor.abtest.R;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.editor.AdhocEditorUtils;
import com.fentenor.editor.testernew.AdhocCaptureActivity;
import com.fentenor.editor.testernew.AdhocDebugActivity;
import com.fentenor.editor.testernew.share.AdhocShareUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The tester's jobs, against the AdHoc server stand-in (stubs/AdhocServer.java) and Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class AdhocTesterTest {

    /**
     * A full URL, so request sends it unchanged to the server's join route for exp_001.
     */
    private static final String CODE = "http://localhost:23462/debug/exp_001";
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdhocServer.start(23462, "stubs/adhoc_server.properties");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static AdhocDebugActivity open() {
        // setup runs create through resume and visible, so any request the screen sends on opening
        // is already under way.
        return Robolectric.buildActivity(AdhocDebugActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The scanner, opened by the scan button with CAMERA granted, returns code. */
    private static void scanned(Activity activity, String code) {
        // With CAMERA granted, the click goes straight to the scanner; receiveResult then delivers
        // the decode result the scanner would return.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.findViewById(R.id.btn_scan).performClick();
        shadowOf(activity).receiveResult(new Intent(activity, AdhocCaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    /** Runs the main looper until done holds, for at most 5 s: the server answers on other threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idling after each sleep runs whatever was posted to the main looper in the meantime, so
        // the checks see its effects.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void opensWithTheStoredExperimentTheVersionAndTheNewVersionHint() throws Exception {
        AdhocDebugActivity empty = open();
        // With nothing stored, the screen shows the not-joined status and hides the quit button.
        assertEquals("当前没有加入实验", text(empty, R.id.tv_status));
        assertFalse(shown(empty, R.id.btn_quit_experiment));
        assertEquals("SDK版本号：4.2.0", text(empty, R.id.tv_adhoc_sdk_version_name));
        // The new-version hint comes after the release request returns, so it is awaited rather
        // than asserted at once.
        await(() -> shown(empty, R.id.tv_adhoc_sdk_new_version));

        // Storing current_exp before the next open shows that the status comes from local storage,
        // not from the server.
        AdhocShareUtils.getInstance().saveString(empty, "current_exp", "首页按钮颜色");
        AdhocDebugActivity joined = open();
        assertEquals("当前实验：首页按钮颜色", text(joined, R.id.tv_status));
        assertTrue(shown(joined, R.id.btn_quit_experiment));
    }

    @Test
    public void versionsCompareDottedPartsAsNumbers() {
        // Parts compare as numbers, so 9 < 10, and a missing part counts as 0, so 1.2.1 is newer
        // and 4.2 equals 4.2.0.
        assertTrue(isHasNewVersion("1.9.0", "1.10.0"));
        assertTrue(isHasNewVersion("1.2", "1.2.1"));
        assertFalse(isHasNewVersion("1.10.0", "1.9.0"));
        assertFalse(isHasNewVersion("4.2.0", "4.2"));
    }

    @Test
    public void scanAsksForTheCameraPermissionFirst() {
        AdhocDebugActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btn_scan).performClick();
        // Without the grant, the click asks for CAMERA instead of opening the scanner.
        assertEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals("没有相机权限，无法扫码", ShadowToast.getTextOfLatestToast());

        // With a rationale due, the click shows an explanation dialog; its negative button makes
        // the second toast, counted after the looper runs.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.findViewById(R.id.btn_scan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());

        // Clearing the queue makes the next started activity the one the grant below launches.
        shadow.clearNextStartedActivities();
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(AdhocCaptureActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannerReturnsTheFirstQrCodeInThePreviewAndReleasesTheCamera() throws Exception {
        ActivityController<AdhocCaptureActivity> controller = Robolectric.buildActivity(AdhocCaptureActivity.class).setup();
        AdhocCaptureActivity activity = controller.get();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // Sized for a 640×480 NV21 preview at 1.5 bytes per pixel; all zeros holds no code, so the
        // scanner stays open.
        byte[] frame = new byte[640 * 480 * 3 / 2];// NV21
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(activity.isFinishing());

        BitMatrix code = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 640, 480);
        for (int i = 0; i < 640 * 480; i++) {
            // Fills only the Y plane, with pixel i at x = i % 640 and y = i / 640, dark modules 0
            // and light ones 255.
            frame[i] = (byte) (code.get(i % 640, i / 640) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(CODE, shadowOf(activity).getResultIntent().getStringExtra("result"));
        // Pausing releases the camera; finish was already called by the decode.
        controller.pause();
        assertTrue(activity.isFinishing() && shadowOf(camera).isReleased());
    }

    @Test
    public void joinForcesTheClientIntoTheScannedExperiment() throws Exception {
        AdhocDebugActivity activity = open();
        // The server knows no exp_404 and answers 404 with its error, which the toast shows after
        // the join-failed prefix.
        scanned(activity, "http://localhost:23462/debug/exp_404");
        awaitToast("加入实验失败：实验不存在：exp_404");
        scanned(activity, "http://localhost:8080/debug/exp_001");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        scanned(activity, CODE);
        // A successful join finishes the screen, stores the experiment name and shows the success
        // toast.
        await(activity::isFinishing);
        assertEquals("当前实验：首页按钮颜色", text(activity, R.id.tv_status));
        assertEquals("首页按钮颜色", AdhocShareUtils.getInstance().getString(activity, "current_exp"));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitTakesTheClientOutOfItsExperiment() throws Exception {
        AdhocDebugActivity activity = open();
        // The click works while the button is hidden; the client is in no experiment yet, so the
        // server's DELETE /debug answers 404 with its error.
        activity.findViewById(R.id.btn_quit_experiment).performClick();
        awaitToast("退出实验失败：客户端不在任何实验中");
        scanned(activity, CODE);
        await(activity::isFinishing);

        // A new screen reads the joined experiment from storage, so its quit button is shown.
        AdhocDebugActivity joined = open();
        joined.findViewById(R.id.btn_quit_experiment).performClick();
        awaitToast("已退出实验");
        assertEquals("当前没有加入实验", text(joined, R.id.tv_status));
        assertFalse(shown(joined, R.id.btn_quit_experiment));
        assertEquals("", AdhocShareUtils.getInstance().getString(joined, "current_exp"));
        String[] flagState = new String[1];
        // After quitting, the server no longer forces this client, so GET /flags fails; the array
        // lets the lambda store the state from the request thread.
        AdhocTracker.asyncGetFlag(flags -> flagState[0] = flags.getFlagState());
        await(() -> "EXPERIMENT_FAILED".equals(flagState[0]));
    }

    @Test
    public void editorButtonTogglesTheEditorModeAndCloses() {
        AdhocDebugActivity activity = open();
        Button editor = activity.findViewById(R.id.btn_editor);
        assertEquals("进入编辑模式", editor.getText().toString());
        // One click turns editing on, finishes the screen and relabels the button.
        editor.performClick();
        assertTrue(AdhocEditorUtils.isEditing() && activity.isFinishing());
        assertEquals("退出编辑模式", editor.getText().toString());
    }
}
