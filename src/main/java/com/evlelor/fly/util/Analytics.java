/*
 * Wraps the CGSupportService SDK in static calls for behaviour, device-point, time-point, account
 * and order events. initStatistics sets the initialized flag, then hands the business ID, channel
 * name, device ID and debug flag to the SDK. reportDevicePoint drops events until that call has
 * run, while the other reports go straight to the SDK. The static currentCourse, set and cleared
 * through its setter and clearer, supplies module and submodule for every course report, and those
 * reports do nothing while it is null. listenCourseProgress ties video progress callbacks to these
 * course reports.
 */
package com.evlelor.fly.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.solsanix.cgsdk.CGSupportService;
import com.evlelor.fly.BuildFlags;
import com.evlelor.fly.R;
import com.evlelor.fly.bean.CourseTrackInfo;
import com.evlelor.fly.laya.constant.StudyType;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.ui.view.VideoView;
import com.evlelor.fly.util.channel.ChannelInfo;

/**
 * 埋点统计工具类
 * 提供统一的埋点接口，封装 CGSupportService
 */
public class Analytics {

    /**
     * Set only by initStatistics, never reset; reportDevicePoint checks it, so device points sent
     * before that call are lost rather than queued.
     */
    private static boolean initialized = false;

    // 当前课程信息，用于课程埋点上报
    public static CourseTrackInfo currentCourse = null;

    // ============ 手动埋点 API ============

    /**
     * 初始化统计服务（传入设备 ID），并开启设备点上报
     */
    public static void initStatistics(Activity activity) {
        initialized = true;
        String channelName = getChannelName(activity);
        String deviceId = DeviceId.getDeviceId();
        boolean isDebug = BuildFlags.DEBUG_ENABLED;
        String businessId = "YOUR_BUSINESS_ID";
        // The debug build flag is passed through as the SDK's `sandbox` argument.
        initStatisticsService(businessId, channelName, deviceId, isDebug, activity);
    }

    /**
     * 初始化广告服务（不传设备 ID）
     */
    public static void initStatisticsAnonymous(Activity activity) {
        String businessId = "YOUR_BUSINESS_ID";
        String channelName = getChannelName(activity);
        boolean isDebug = BuildFlags.DEBUG_ENABLED;
        // Does not set initialized, so after only this call reportDevicePoint still drops every
        // event.
        initAdService(businessId, channelName, isDebug, activity);
    }

    private static String getChannelName(Activity activity) {
        ChannelInfo channelInfo = ChannelInfo.getChannelInfo(activity);
        String channelName = channelInfo.name;
        // TextUtils.isEmpty is true for both null and "", so a channel with no name is reported as
        // "Android".
        if (TextUtils.isEmpty(channelName)) {
            channelName = "Android";
        }
        return channelName;
    }

    // ============ 手动/拦截器 埋点 API ============
    public static void reportUserBehaviorRes(String module, String subModule, @StringRes int event) {
        // Resolves the resource through the application context, so no activity is needed; an
        // unknown resource ID throws Resources.NotFoundException before anything is reported.
        String eventStr = Utils.getApp().getString(event);
        reportUserBehavior(module, subModule, eventStr);
    }

    public static void reportUserBehavior(String module, String subModule, String event) {
        CGSupportService.CGSDK_ReportUserBehavior(module, subModule, event);
    }

    public static void reportDevicePointRes(@StringRes int module, @StringRes int subModule, @StringRes int eventId) {
        Context context = Utils.getApp();
        String moduleStr = context.getString(module);
        String subModuleStr = context.getString(subModule);
        String event = context.getString(eventId);
        // All three strings are resolved even when reportDevicePoint then drops the event because
        // initialization has not happened.
        reportDevicePoint(moduleStr, subModuleStr, event);
    }

    public static void reportDevicePoint(String module, String subModule, String event) {
        if (initialized) {
            CGSupportService.CGSDK_ReportDevicePoint(module, subModule, event);
        }
    }

    public static void reportCourseBehavior(String event) {
        // Without a current course the event is silently discarded.
        if (currentCourse != null) {
            reportUserBehavior(currentCourse.getModule(), currentCourse.getSubModule(), event);
        }
    }

    /**
     * 上报时间点埋点
     *
     * @param module    模块名
     * @param subModule 子模块名
     * @param event     事件名
     * @param second    时间值
     */
    public static void reportTimePoint(String module, String subModule, String event, int second) {
        CGSupportService.CGSDK_ReportTimePoint(module, subModule, event, second);
    }

    /**
     * 设置用户信息
     *
     * @param key   键值
     * @param value 字段值
     */
    public static void setUserInfo(String key, String value) {
        CGSupportService.CGSDK_SetUserInfo(key, value);
    }

    /**
     * 设置当前课程信息
     */
    public static void setCurrentCourse(CourseTrackInfo course) {
        currentCourse = course;
    }

    /**
     * 清除当前课程信息
     */
    public static void clearCurrentCourse() {
        currentCourse = null;
    }

    public static void reportCourseStart() {
        if (currentCourse != null) {
            // Each course report here sends a fixed string resource under the current course's
            // module and submodule, and is skipped when no course is set.
            reportUserBehaviorRes(currentCourse.getModule(), currentCourse.getSubModule(), R.string.event_course_start);
        }
    }

    public static void reportCourseEnd() {
        if (currentCourse != null) {
            reportUserBehaviorRes(currentCourse.getModule(), currentCourse.getSubModule(), R.string.event_course_end);
        }
    }

    public static void reportDownloadStart() {
        if (currentCourse != null) {
            reportUserBehaviorRes(currentCourse.getModule(), currentCourse.getSubModule(), R.string.event_course_start_download);
        }
    }

    public static void reportDownloadComplete() {
        if (currentCourse != null) {
            reportUserBehaviorRes(currentCourse.getModule(), currentCourse.getSubModule(), R.string.event_course_download_complete);
        }
    }

    public static void reportUnzipStart() {
        if (currentCourse != null) {
            reportUserBehaviorRes(currentCourse.getModule(), currentCourse.getSubModule(), R.string.event_course_start_unzip);
        }
    }

    public static void reportUnzipComplete() {
        if (currentCourse != null) {
            reportUserBehaviorRes(currentCourse.getModule(), currentCourse.getSubModule(), R.string.event_course_unzip_complete);
        }
    }

    // 监听播放进度并上报埋点，进度为 -1 或 100 时移除监听
    public static void listenCourseProgress(final int studyCode) {
        // Adds a new listener on every call, capturing studyCode. For the ZongJieLvDong type each
        // positive multiple of ten is reported; for example percent 30 sends
        // event_course_complete_percent formatted with "30". Percent 0 is skipped because 0 % 10
        // is also 0.
        VideoController.getInstance().addProgressListener(new VideoView.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                if (studyCode == StudyType.ZongJieLvDong.getCode()) {
                    if (percent != 0 && percent % 10 == 0) {
                         Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_course_complete_percent, percent + ""));
                    }
                    if (percent == 100) {
                         // Must run before clearCurrentCourse, since the end report reads
                         // currentCourse. At 100 the percent event fires first, then the end
                         // event, then the course is cleared.
                         Analytics.reportCourseEnd();
                         Analytics.clearCurrentCourse();
                    }
                }
                // Removal applies to every study type, so a listener for any other type stays
                // registered until progress reaches -1 or 100.
                if (percent == -1 || percent == 100) {
                    VideoController.getInstance().removeProgressListener(this);
                }
            }
        });
    }

    // ============ APIs ============
    private static void initStatisticsService(String businessId, String channel, String deviceId, boolean sandbox, Activity activity) {
        CGSupportService.CGSDK_InitStatisticsService(businessId, channel, deviceId, sandbox, activity);
    }

    private static void initAdService(String businessId, String channel, boolean sandbox, Activity activity) {
        CGSupportService.CGSDK_InitADService(businessId, channel, sandbox, activity);
    }

    /**
     * These pass-throughs go straight to the SDK and are not gated by initialized.
     */
    public static void startApp(String accountType, String videoId) {
        CGSupportService.CGSDK_StartApp(accountType, videoId);
    }

    public static void register(String userId, String accountType) {
        CGSupportService.CGSDK_Register(userId, accountType);
    }

    public static void completeOrder(String accountType, String orderId, String payChannel) {
        CGSupportService.CGSDK_CompleteOrder(accountType, orderId, payChannel);
    }

    public static void purchase(String accountType, String orderId, String currencyType,
                                   String goodsName, String payChannel) {
        CGSupportService.CGSDK_Purchase(accountType, orderId, currencyType, goodsName, payChannel);
    }

    public static void share(String userId) {
        CGSupportService.CGSDK_Share(userId);
    }

    public static void report(String message) {
        CGSupportService.CGSDK_Report(message);
    }
}
