/*
 * Builds a full-screen agreement prompt from a raw text resource. Each title in 《》 becomes a
 * tappable span, two fixed sentences are set bold and black, and the card scales in from half size
 * over 200 ms. Tapping a title looks up a raw document by the title's order in the text and stacks
 * a UserAgreeViewDetail over this view. Confirm removes the prompt and then calls the listener set
 * by setConfirmListener; disagree only shows a toast, so the prompt stays until confirmed.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.evlelor.fly.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgreeView extends FrameLayout {

    public UserAgreeView(@NonNull Context context) {
        this(context, null);
    }

    public UserAgreeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserAgreeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        // Clickable so that taps on the backdrop are consumed and do not reach the views
        // underneath.
        setClickable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_user_agree, this, true);
        View layoutContainer = view.findViewById(R.id.ll_dialog_user_agree_container);
        TextView tvAgreeContent = view.findViewById(R.id.tv_dialog_user_agree_content);
        // Removes the prompt before calling the listener, so the listener runs with this view
        // already detached.
        view.findViewById(R.id.fl_dialog_user_agree_confirm_btn).setOnClickListener((v)->{
            removeSelf();
            if(listener!=null)listener.onClick(v);
        });
        view.findViewById(R.id.tv_dialog_user_agree_disagree_btn).setOnClickListener((v)->{
            ToastUtils.showShort("同意协议后才能继续使用哦");
        });

        String agreementTip = ConvertUtils.inputStream2String(getResources().openRawResource(R.raw.agreement_tips),"utf-8");
        // Indents each paragraph that starts with these phrases by two full-width spaces; replace
        // acts on every occurrence.
        agreementTip = agreementTip.replace("感谢选择","　　感谢选择").replace("依据最新","　　依据最新");
        SpannableStringBuilder agreeTipSS = bookNameSpannable(agreementTip);
        ArrayList<String> tips = new ArrayList<>();
        tips.add("请仔细阅读并同意");
        tips.add("如您不同意这些文件，我们将无法为您提供服务");
        agreeTipSS = boldText(agreeTipSS,tips);
        tvAgreeContent.setText(agreeTipSS);
        // LinkMovementMethod lets the ClickableSpans receive taps; without it the titles would
        // only be coloured.
        tvAgreeContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Scales from 50% to full size around the card's centre.
        ScaleAnimation animation = new ScaleAnimation(0.5f,1f,0.5f,1f,
            Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setDuration(200);
        layoutContainer.startAnimation(animation);
    }

    /**
     * 书名内容替换成不同的颜色，并且效果的是点击事件
     * @param content 原内容
     * @return 替换后的内容
     */
    private SpannableStringBuilder bookNameSpannable(String content) {
        if (TextUtils.isEmpty(content)) {
            return new SpannableStringBuilder("");
        }
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        // A lazy match finds two titles on one line separately; the span covers the brackets,
        // while the text passed on leaves them out, e.g. text with 《A》 and then 《B》 gives index 0
        // for A and index 1 for B.
        Matcher matcher = Pattern.compile("《(.*?)》").matcher(content);
        int textBookIndex = 0;
        Map<Integer, String> map = new HashMap<>();
        while (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            String text = content.substring(startIndex + 1, endIndex - 1);
            map.put(textBookIndex, text);
            // Copy of the counter captured by the span; the counter itself moves on for the next
            // title.
            int bookIndex = textBookIndex++;
            ClickableSpan clickableSpan = new ClickableSpan() {
                // Clears the tap highlight, then opens the document for this title's index.
                @Override
                public void onClick(@NonNull View widget) {
                    ((TextView) widget).setHighlightColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                    UserAgreeView.this.onBookNameClick(map.get(bookIndex),bookIndex);
                }

                // Draws titles in the link colour without the default underline.
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.text_review_report_book_name));
                }
            };
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * 加粗显示指定文字
     */
    private  SpannableStringBuilder boldText(SpannableStringBuilder spanString, ArrayList<String> tips){
        // Searches the plain text, so only the first occurrence of each tip gets the bold and
        // black spans.
        String oriString = spanString.toString();
        for (String tip : tips) {
            int start = oriString.indexOf(tip);
            int end = start + tip.length();
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            spanString.setSpan(boldStyle,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
            spanString.setSpan(colorSpan,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanString;
    }

    View.OnClickListener listener;
    /**
     * Replaces any earlier confirm listener; with null, confirm only removes the prompt.
     */
    public void setConfirmListener(View.OnClickListener listener){
        this.listener = listener;
    }

    /**
     * Indexes 0, 1 and 2 load the service, privacy and child documents; any later title opens with
     * empty content.
     */
    private void onBookNameClick(String text,int textBookIndex){
        String content = "";
        switch (textBookIndex){
            case 0:
                content = ConvertUtils.inputStream2String(getResources().openRawResource(R.raw.agreement_service),"utf-8");
                break;
            case 1:
                content = ConvertUtils.inputStream2String(getResources().openRawResource(R.raw.agreement_privacy),"utf-8");
                break;
            case 2:
                content = ConvertUtils.inputStream2String(getResources().openRawResource(R.raw.agreement_child),"utf-8");
                break;
        }
        showDetail(text,content);
    }


    /**
     * Adds the detail view as the top child filling this view; its close button removes only the
     * detail and leaves the prompt in place.
     */
    private void showDetail(String title,String content) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        UserAgreeViewDetail agreeViewDetail = new UserAgreeViewDetail(getContext());
        addView(agreeViewDetail,params);
        agreeViewDetail.setText(title,content);
    }

    /**
     * Does nothing when the view has no parent.
     */
    private void removeSelf(){
        ViewParent parent = getParent();
        if(parent!=null){
            ((ViewGroup)parent).removeView(UserAgreeView.this);
        }
    }
}
