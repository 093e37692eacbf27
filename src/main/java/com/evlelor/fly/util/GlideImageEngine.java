package com.evlelor.fly.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.c_2;
import com.huantansheng.easyphotos.c.a_2;

public class GlideImageEngine implements a_2 {

    // 懒汉式+双重校验锁，保证只有一个实例
    private static GlideImageEngine instance = null;

    private GlideImageEngine() {
    }

    public static GlideImageEngine getInstance() {
        if (instance == null) {
            synchronized (GlideImageEngine.class) {
                if (instance == null) {
                    instance = new GlideImageEngine();
                }
            }
        }
        return instance;
    }

    // 加载图片
    @Override
    public void a(@NonNull Context context, @NonNull Uri uri, @NonNull ImageView imageView) {
        // Lets Glide choose the resource type from the content, with a transition.
        c_2.c(context)
                .load_5(uri)
                .transition(com.bumptech.glide.load.resource.c.c_2.c())
                .into(imageView);
    }

    @Override
    public void b(@NonNull Context context, @NonNull Uri uri, @NonNull ImageView imageView) {
        // asBitmap shows an animated image as a single still frame.
        c_2.c(context)
                .asBitmap()
                .load_6(uri)
                .into(imageView);
    }

    @Override
    public void c(@NonNull Context context, @NonNull Uri uri, @NonNull ImageView imageView) {
        c_2.c(context)
                .asGif()
                .load_6(uri)
                .transition(com.bumptech.glide.load.resource.c.c_2.c())
                .into(imageView);
    }

    /**
     * Blocks the calling thread until the image is decoded at width by height. Glide rejects this
     * get() on the main thread.
     */
    @Override
    public Bitmap a(@NonNull Context context, @NonNull Uri uri, int width, int height) throws Exception{
        return c_2.c(context).asBitmap().load_6(uri).submit(width, height).get();
    }
}
