// Stand-in for the AndroidAutoSize library (me.jessyan.autosize), which no registry serves: only the members this app calls.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import me.jessyan.autosize.internal.CancelAdapt;
import me.jessyan.autosize.internal.CustomAdapt;
import me.jessyan.autosize.utils.ScreenUtils;

public final class AutoSize {
    /**
     * The application's metrics before any conversion; CancelAdapt activities get them back.
     */
    private static DisplayMetricsInfo initMetrics;

    private AutoSize() {
    }

    /**
     * On the first call, records the original metrics and the screen size, and adapts every
     * activity on create and start: CustomAdapt ones to their design size, CancelAdapt ones back
     * to the original metrics, with the onAdaptListener called around it.
     */
    public static void checkAndInit(Application application) {
        if (initMetrics != null || application == null) {
            return;
        }
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        Configuration configuration = application.getResources().getConfiguration();
        initMetrics = new DisplayMetricsInfo(metrics.density, metrics.densityDpi,
                metrics.scaledDensity, metrics.xdpi, configuration.screenWidthDp,
                configuration.screenHeightDp);
        int[] size = ScreenUtils.getScreenSize(application);
        AutoSizeConfig.getInstance().setScreenWidth(size[0]);
        AutoSizeConfig.getInstance().setScreenHeight(size[1]);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                adapt(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                adapt(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void adapt(Activity activity) {
        onAdaptListener listener = AutoSizeConfig.getInstance().onAdaptListener;
        if (listener != null) {
            listener.onAdaptBefore(activity, activity);
        }
        Resources resources = activity.getResources();
        // Activities that are neither CancelAdapt nor CustomAdapt keep their metrics unchanged in
        // this stub, whereas the library converts them to the global design size from the manifest
        // and also writes the new values into the application's resources.
        if (activity instanceof CancelAdapt) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            metrics.density = initMetrics.getDensity();
            metrics.densityDpi = initMetrics.getDensityDpi();
            metrics.scaledDensity = initMetrics.getScaledDensity();
            metrics.xdpi = initMetrics.getXdpi();
            resources.getConfiguration().screenWidthDp = initMetrics.getScreenWidthDp();
            resources.getConfiguration().screenHeightDp = initMetrics.getScreenHeightDp();
        } else if (activity instanceof CustomAdapt) {
            CustomAdapt customAdapt = (CustomAdapt) activity;
            AutoSizeCompat.autoConvertDensity(resources, customAdapt.getSizeInDp(),
                    customAdapt.isBaseOnWidth());
        }
        if (listener != null) {
            listener.onAdaptAfter(activity, activity);
        }
    }
}
