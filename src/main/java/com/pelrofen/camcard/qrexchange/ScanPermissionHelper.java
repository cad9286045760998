package com.pelrofen.camcard.qrexchange;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Camera permission around QRExchangeActivity's QR scan: scans at once when the permission is
 * held, otherwise asks for it under request code 26 and scans when it is granted. A refusal shows
 * the denied tip, or the settings dialog when the system will not ask again.
 */
final class ScanPermissionHelper {
    private static final int REQUEST_SCAN_QR_CODE = 26;
    private static final String[] PERMISSIONS_SCAN_QR_CODE = new String[]{Manifest.permission.CAMERA};

    private ScanPermissionHelper() {
    }

    static void scanQrCodeWithCheck(QRExchangeActivity target) {
        if (ContextCompat.checkSelfPermission(target, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            target.scanQrCode();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS_SCAN_QR_CODE, REQUEST_SCAN_QR_CODE);
        }
    }

    static void onRequestPermissionsResult(QRExchangeActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SCAN_QR_CODE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            target.scanQrCode();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(target, Manifest.permission.CAMERA)) {
            target.showCameraPermissionNeverAskAgain();
        } else {
            target.showCameraPermissionDenied();
        }
    }
}
