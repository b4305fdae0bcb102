/*
 * Scans QR codes from the camera preview and returns the first decoded text as the "result" extra
 * with RESULT_OK. The camera lives from onResume to onPause, while the surface comes through the
 * holder callbacks, so whichever is ready second starts the preview.
 */
package com.fentenor.editor.testernew;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 二维码扫描：显示相机预览，从预览帧中解出第一个二维码，作为"result"返回
 */
public class AdhocCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    /**
     * Read on each onResume; each frame is read as width×height luminance bytes from its start.
     */
    private Camera.Size mSize;// 预览帧的大小
    private SurfaceHolder mHolder;// 预览界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open();
        mCamera.setPreviewCallback(this);
        mSize = mCamera.getParameters().getPreviewSize();
        // After a pause the surface can outlive the old camera without surfaceCreated firing
        // again, so the preview is restarted here.
        if (mHolder != null) {
            surfaceCreated(mHolder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the callback first keeps frames from arriving for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            AdhocT.e(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, mSize.width, mSize.height, 0, 0, mSize.width, mSize.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            // The first decode ends the scan; frames without a code throw ReaderException and are
            // skipped below.
            finish();
        } catch (ReaderException e) {
            // 这一帧没有二维码，等下一帧
        }
    }
}
