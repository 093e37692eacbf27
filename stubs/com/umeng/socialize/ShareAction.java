// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: only the members this app calls.
// A share goes to the target app as a plain ACTION_SEND; when the app is missing the listener gets Umeng's error 2008.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMImage image;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        if (activity.getPackageManager().getLaunchIntentForPackage(platform.packageName) == null) {
            listener.onError(platform, new Throwable("错误码：2008 错误信息：没有安装应用"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.packageName);
        if (web != null) {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, web.title + "\n" + web.description + "\n" + web.url);
        } else {
            File file = new File(activity.getCacheDir(), "umeng_share.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                listener.onError(platform, e);
                return;
            }
            String authority = platform == SHARE_MEDIA.QQ ? PlatformConfig.qqFileProvider : PlatformConfig.wxFileProvider;
            intent.setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
        // onResult fires as soon as the send intent is started, not when the target app reports
        // that the share went through, and onCancel is never called here; Umeng's SDK reports the
        // platform's actual answer.
        listener.onResult(platform);
    }
}
