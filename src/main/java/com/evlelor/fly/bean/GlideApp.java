/*
 * Static facade over Glide: every method forwards to the matching Glide static method, and the
 * with overloads cast the returned request manager to GlideRequests. The private constructor
 * blocks instantiation, so the class is used only through these static calls. Each cast succeeds
 * only when the request manager Glide produces is actually a GlideRequests; otherwise it throws
 * ClassCastException.
 */
package com.evlelor.fly.bean;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

@SuppressWarnings("deprecation")
public final class GlideApp{
    private GlideApp(){
    }

    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context){
        return Glide.getPhotoCacheDir(context);
    }

    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context, @NonNull String cacheName){
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    @NonNull
    public static Glide get(@NonNull Context context){
        return Glide.get(context);
    }

    @Deprecated
    @SuppressWarnings("unused")
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void init(Glide glide){
        Glide.init(glide);
    }

    @SuppressLint("VisibleForTests")
    @SuppressWarnings("unused")
    @VisibleForTesting
    public static void init(@NonNull Context context, @NonNull GlideBuilder builder){
        Glide.init(context, builder);
    }

    @SuppressWarnings("unused")
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void tearDown(){
        Glide.tearDown();
    }

    /**
     * Glide ties a request's lifecycle to the scope passed in, so an application Context gives
     * requests that follow the application rather than a single Activity, Fragment or View.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context){
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity){
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity){
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment){
        return (GlideRequests) Glide.with(fragment);
    }

    @Deprecated
    @NonNull
    public static GlideRequests with(@NonNull android.app.Fragment fragment){
        return (GlideRequests) Glide.with(fragment);
    }

    /**
     * Glide looks up the Fragment or Activity that holds the view and scopes requests to it,
     * falling back to the application when none is found.
     */
    @NonNull
    public static GlideRequests with(@NonNull View view){
        return (GlideRequests) Glide.with(view);
    }
}
