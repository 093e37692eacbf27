/*
 * Shows one agreement document as a full-screen panel with a title, scaling its card in from half
 * size over 200 ms and removing itself from its parent when the close button is tapped. The owner
 * adds the panel and then calls setText to fill it.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlelor.fly.R;

public class UserAgreeViewDetail extends FrameLayout {
    TextView tvTitle;
    TextView tvContent;
    public UserAgreeViewDetail(@NonNull Context context) {
        this(context, null);
    }

    public UserAgreeViewDetail(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserAgreeViewDetail(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        // Consumes taps so the agreement prompt beneath does not react while this panel is open.
        setClickable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_user_agree_detail, this, true);
        tvTitle = view.findViewById(R.id.tv_dialog_user_agree_detail_title);
        tvContent = view.findViewById(R.id.tv_dialog_user_agree_detail_content);
        View layoutContainer = view.findViewById(R.id.ll_dialog_user_agree_detail_container);

        ScaleAnimation animation = new ScaleAnimation(0.5f,1f,0.5f,1f,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setDuration(200);
        layoutContainer.startAnimation(animation);

        // Closing removes only this panel from its parent and leaves the prompt beneath it in
        // place.
        view.findViewById(R.id.iv_dialog_user_agree_detail_close).setOnClickListener((v) -> {
            removeSelf();
        });
    }

    /**
     * Does nothing when the panel has no parent.
     */
    private void removeSelf(){
        ViewParent parent = getParent();
        if(parent!=null){
            ((ViewGroup)parent).removeView(UserAgreeViewDetail.this);
        }
    }

    /**
     * Sets the title and the document body; the body may be empty when no document matches the
     * title's index.
     */
    public void setText(String title, String content) {
        tvTitle.setText(title);
        tvContent.setText(content);
    }
}
