/*
 * A dialog view that inflates its own layout, fills its parent and shows a message with a close
 * icon and one action button. Each of the two controls first removes the view from the ViewGroup
 * that holds it. It then calls the matching listener if one was set, so listeners run after the
 * dialog has left the hierarchy. Callers add it to a container and then call setContent and the
 * listener setters.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlelor.fly.R;

public class CommonDialog extends FrameLayout {
    private TextView tvContent;
    private OnClickListener mCloseListener;
    private OnClickListener mCommonListener;

    public CommonDialog(@NonNull Context context) {
        this(context, null);
    }

    public CommonDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated with attachToRoot false; the layout's root is then added below with
        // MATCH_PARENT params so it fills this FrameLayout.
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_common, this, false);
        FrameLayout flDialogCommonBtn = rootView.findViewById(R.id.fl_dialog_common_btn);
        tvContent = rootView.findViewById(R.id.tv_dialog_common_content);
        ImageView ivDialogCommonClose = rootView.findViewById(R.id.iv_dialog_common_close);

        ivDialogCommonClose.setOnClickListener(v -> {
            removeSelf();
            if (mCloseListener != null) {
                mCloseListener.onClick(v);
            }
        });

        flDialogCommonBtn.setOnClickListener(v -> {
            removeSelf();
            if (mCommonListener != null) {
                mCommonListener.onClick(v);
            }
        });

        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setCommonListener(OnClickListener l) {
        this.mCommonListener = l;
    }

    public void setCloseListener(OnClickListener l) {
        this.mCloseListener = l;
    }

    /**
     * Does nothing when the view has no parent, so a second tap, or a dialog that was never added,
     * does not throw.
     */
    private void removeSelf() {
        ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(CommonDialog.this);
        }
    }
}
