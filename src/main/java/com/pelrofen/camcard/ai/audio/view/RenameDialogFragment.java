package com.pelrofen.camcard.ai.audio.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelrofen.camcard.enterprise.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Asks for a new name of a recording, starting from its current name. OK hands the trimmed name
 * to the callback and closes; an empty name is not accepted.
 */
public class RenameDialogFragment extends DialogFragment {
    private final String name;
    private final Function1<String, Unit> onRename;

    /**
     * Used when the system recreates the dialog, for example after a rotation. The callback given
     * by the screen that opened it is gone then, so the dialog closes again.
     */
    public RenameDialogFragment() {
        this(null, null);
    }

    public RenameDialogFragment(String name, Function1<String, Unit> onRename) {
        this.name = name;
        this.onRename = onRename;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onRename == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rename, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText nameEdit = view.findViewById(R.id.et_name);
        nameEdit.setText(name);
        if (name != null) {
            nameEdit.setSelection(name.length());
        }
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(v -> dismiss());
        TextView confirm = view.findViewById(R.id.tv_confirm);
        confirm.setOnClickListener(v -> {
            String newName = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newName)) {
                return;
            }
            if (onRename != null) {
                onRename.invoke(newName);
            }
            dismiss();
        });
    }
}
