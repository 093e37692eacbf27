/*
 * Applies a font loaded from the app's assets to every instance. The first load runs on an IO
 * thread and is cached in a static field shared by all instances, so later instances set it at
 * once.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ThreadUtils;

public class TypeFaceTextView extends androidx.appcompat.widget.AppCompatTextView {
    public TypeFaceTextView(@NonNull Context context) {
        this(context,null);
    }

    public TypeFaceTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypeFaceTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeFace(context);
    }

    public void initTypeFace(Context context) {
        // Instances created before the first load finishes each start their own load and apply the
        // font when it ends.
        if(typeface==null){
            ThreadUtils.executeByIo(new ThreadUtils.SimpleTask<Object>() {
                @Nullable
                @Override
                public Object doInBackground() throws Throwable {
                    typeface =Typeface.createFromAsset(context.getAssets(), "font/layabox.ttf");
                    return null;
                }

                @Override
                public void onSuccess(Object result) {
                    setTypeface(typeface);
                }


            });
        }else{
            setTypeface(typeface);
        }
    }

    /**
     * Stays null until a background load has completed.
     */
    public static Typeface typeface;

}
