/*
 * Presents a bottom sheet that asks for three things the incoming-call checks require: the call
 * screening role, the READ_PHONE_STATE permission and permission to draw overlays. A row starts
 * hidden if its check already passes, and tapping a row launches the matching system request
 * through an ActivityResultLauncher. Every launcher callback leads to updateGrantedState, which
 * hides rows whose checks now pass and, once all three pass, calls the OnGrantedListener and
 * dismisses the sheet. The static checks use the application context, so callers can run them, or
 * isHasAllPermission, before showing the dialog.
 */
package com.pelrofen.camcard.enterprise.dialog;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.R;

public class IncomingCallDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "dialog_incoming_call";

    private ConstraintLayout roleLayout;
    private ConstraintLayout phoneStateLayout;
    private ConstraintLayout overlayLayout;

    /**
     * Records whether the system would show a rationale for READ_PHONE_STATE just before the last
     * request; the result callback compares it with the value after the request.
     */
    private boolean phoneStateRationale = false;
    public static IncomingCallDialogFragment newInstance() {
        return new IncomingCallDialogFragment();
    }

    /**
     * The launchers are field initializers because registerForActivityResult must run before the
     * fragment reaches the started state.
     */
    private final ActivityResultLauncher<String> phoneStateLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            this.updateGrantedState();
        } else {
            // Android reports no rationale both before a first request and after the user has
            // chosen not to be asked again. A refusal with no rationale on either side of the
            // request therefore leaves only the app details screen, so it is opened and the sheet
            // dismissed. A first refusal normally turns the rationale flag true, so that case
            // falls through and the row stays visible.
            if (!this.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) && !this.phoneStateRationale) {
                this.openAppSettings();
                this.dismiss();
            }
        }
    });

    /**
     * The overlay and role screens give no usable answer, so both callbacks just re-run all three
     * checks.
     */
    private final ActivityResultLauncher<Intent> overlayLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        this.updateGrantedState();
    });

    private final ActivityResultLauncher<Intent> roleLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        this.updateGrantedState();
    });

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog_Material3;
    }

    private OnGrantedListener listener;

    public IncomingCallDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_incoming_call, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.roleLayout = view.findViewById(R.id.cl_role);
        this.setupRoleItem();
        this.phoneStateLayout = view.findViewById(R.id.cl_PhoneState);
        this.setupPhoneStateItem();
        this.overlayLayout = view.findViewById(R.id.cl_overlay);
        this.setupOverlayItem();

        ImageView closeView = view.findViewById(R.id.iv_close);
        closeView.setOnClickListener(v -> this.dismiss());
    }

    private void setupRoleItem() {
        this.roleLayout.setVisibility(isHasRole() ? View.GONE : View.VISIBLE);
        this.roleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android Q the tap does nothing and isHasRole returns false, so the row
                // stays visible and updateGrantedState never counts three.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RoleManager roleManager = (RoleManager) requireActivity().getSystemService(Context.ROLE_SERVICE);
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                    roleLauncher.launch(intent);
                }
            }
        });
    }

    public static boolean isHasRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) BcrApplication.getApplication().getSystemService(Context.ROLE_SERVICE);
            boolean roleAvailable = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
            return roleAvailable;
        }
        return false;
    }

    private void setupPhoneStateItem() {
        this.phoneStateLayout.setVisibility(isHasReadPhoneStatePermission() ? View.GONE : View.VISIBLE);
        this.phoneStateLayout.setOnClickListener(v -> {
            // Read before launching, because the value after a refusal alone can't tell a first
            // refusal from a permanent one.
            IncomingCallDialogFragment.this.phoneStateRationale =
                    IncomingCallDialogFragment.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);

            IncomingCallDialogFragment.this.phoneStateLauncher.launch(Manifest.permission.READ_PHONE_STATE);
        });
    }

    public static boolean isHasReadPhoneStatePermission() {
        int permission = ContextCompat.checkSelfPermission(BcrApplication.getApplication(), Manifest.permission.READ_PHONE_STATE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private void setupOverlayItem() {
        this.overlayLayout.setVisibility(isCanDrawOverlays() ? View.GONE : View.VISIBLE);
        this.overlayLayout.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package URI opens the overlay setting for this app directly rather than the list
            // of all apps.
            intent.setData(Uri.parse("package:" + this.requireActivity().getPackageName()));
            overlayLauncher.launch(intent);
        });
    }

    public static boolean isCanDrawOverlays() {
        boolean canDrawOverlays = Settings.canDrawOverlays(BcrApplication.getApplication());
        return canDrawOverlays;
    }

    public void setListener(OnGrantedListener listener) {
        this.listener = listener;
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.requireActivity().getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Re-checks all three states instead of using a callback's result, since the user may have
     * changed several of them while away. num counts the passed checks and reaches 3 only when all
     * three rows are hidden; the listener is called before the sheet is dismissed.
     */
    private void updateGrantedState() {
        int num = 0;

        if (isHasRole()) {
            num++;
            this.roleLayout.setVisibility(View.GONE);
        }
        if (isHasReadPhoneStatePermission()) {
            num++;
            this.phoneStateLayout.setVisibility(View.GONE);
        }

        if (isCanDrawOverlays()) {
            num++;
            this.overlayLayout.setVisibility(View.GONE);
        }

        if (num >= 3) {
            if (this.listener != null) {
                this.listener.onGranted();
            }
            this.dismiss();
        }
    }

    /**
     * Runs the same three checks as updateGrantedState and needs no instance.
     */
    public static boolean isHasAllPermission() {
        return isHasRole() && isHasReadPhoneStatePermission() && isCanDrawOverlays();
    }

    public interface OnGrantedListener {
        void onGranted();
    }
}
