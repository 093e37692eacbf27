/*
 * Sets up the process at start, with onCreate running initSdks and then initModules. initSdks
 * registers the app with the utility library, builds AppConfig and makes AutoSize measure layouts
 * in millimetres against the device's real screen size. initModules wires logging, the RxBus error
 * handler, the MMKV cache, the player libraries and the error converter. It then hands crash
 * reporting and the Umeng, WeChat and QQ setup to UserAgreementUtils.waitForAgreement instead of
 * running them directly.
 */
package com.evlelor.fly;

import android.app.Activity;
import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.evlelor.common.rx.RxLog;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.core.common.AppConfig;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.util.UserAgreementUtils;
import com.evlelor.fly.util.channel.ChannelInfo;
import com.evlelor.fly.crash.CrashReporter;
import com.evlelor.fly.log.Logger;
import com.kk.taurus.exoplayer.ExoMediaPlayer;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.onAdaptListener;
import me.jessyan.autosize.unit.Subunits;
import me.jessyan.autosize.utils.ScreenUtils;

public class FlyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		initSdks();
		initModules();
	}


	protected void initSdks() {
		// Runs first so that later Utils.getApp() calls, such as the one in initUmeng, return this
		// application.
		Utils.init(this);
		AppConfig.newBuilder()
				.setDebug(false)
				.setRootFileName("mcfly")
				.build();

		AutoSizeConfig.getInstance().setOnAdaptListener(new onAdaptListener() {
			@Override
			public void onAdaptBefore(Object target, Activity activity) {
				// Screen size is read from the activity before each adaptation, with index 0 as
				// the width and index 1 as the height.
				AutoSizeConfig.getInstance().setScreenWidth(ScreenUtils.getScreenSize(activity)[0]);
				AutoSizeConfig.getInstance().setScreenHeight(ScreenUtils.getScreenSize(activity)[1]);
			}

			@Override
			public void onAdaptAfter(Object target, Activity activity) {

			}
		}).setUseDeviceSize(true);
		// Only millimetre units are adapted, and dp and sp values are left unscaled.
		AutoSizeConfig.getInstance().getUnitsManager().setSupportSubunits(Subunits.MM)
				.setSupportDP(false)
				.setSupportSP(false);
	}


	private void initModules() {
		Logger.plantTree();
		// Errors that reach RxBus are handed to LogUtil with an empty string as the first
		// argument.
		RxBus.setErrorHandler(FlyApplication::logError);
		MmkvCache.init(this);
		com.kk.taurus.playerbase.config.PlayerConfig.setUseDefaultNetworkEventProducer(true);
		com.kk.taurus.playerbase.config.PlayerLibrary.init(this);
		ExoMediaPlayer.init(this);
		ErrorConverter.setInstance(new ErrorConverter());
		initLogger();
		UserAgreementUtils.notifyIfAgreed();
		initAfterAgreement();
	}

	private static void logError(Throwable throwable) throws Exception {
		LogUtil.errorNativeThrowable("", throwable);
	}

	private void initAfterAgreement() {
		UserAgreementUtils.waitForAgreement(this::initDeferred);
	}

	private void initDeferred() {
		initCrashReport();
		initUmeng();
	}

	private void initUmeng() {
		// One provider authority, the package name plus ".utilcode.provider", is used for both
		// WeChat and QQ sharing.
		String fileProvider = Utils.getApp().getPackageName() + ".utilcode.provider";
		UMConfigure.init(this,
				AppConstants.umengAppKey,
				ChannelInfo.getChannelInfo(this).name, UMConfigure.DEVICE_TYPE_PHONE, "");
		PlatformConfig.setWeixin(AppConstants.wxAppId, AppConstants.wxAppSecret);
		PlatformConfig.setWXFileProvider(fileProvider);
		PlatformConfig.setQQZone(AppConstants.qqAppId, AppConstants.qqAppKey);
		PlatformConfig.setQQFileProvider(fileProvider);
	}

	private void initCrashReport() {
		CrashReporter.init(this, ChannelInfo.getChannelInfo(this).name, "");
	}

	private void initLogger() {
		// Routes RxLog output to Logger, with each method calling the Logger method of the same
		// name.
		RxLog.setPrinter(new RxLog.Printer() {
			@Override
			public void debug(String logInfo) {
				Logger.debug(logInfo);
			}

			@Override
			public void debugFormat(String format, Object... args) {
				Logger.debugFormat(format, args);
			}

			@Override
			public void infoFormat(String msg, Object... args) {
				Logger.infoFormat(msg, args);
			}
		});
	}
}
