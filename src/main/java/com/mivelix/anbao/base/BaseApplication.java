/*
 * Application class that keeps a static handle to itself and, at startup, prepares SysInfo, the
 * Linphone core factory with logging and configuration, and the crash handler. It caches the
 * signed-in UserInfo in a static field backed by a "userinfo" preferences store, and reads it back
 * when the cache is empty. Baidu map setup is separate and runs only through initMapSDK.
 */
package com.mivelix.anbao.base;

import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.mivelix.anbao.R;
import com.mivelix.anbao.core.CorePreferences;
import com.mivelix.anbao.crash.CrashHandler;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.preferences.PreferencesManager;

import io.dcloud.application.DCloudApplication;

import org.linphone.core.Config;
import org.linphone.core.Factory;
import org.linphone.core.LogCollectionState;
import org.linphone.core.LogLevel;


public class BaseApplication extends DCloudApplication {



    public static final String APP_FOLDER_NAME = "BNSDKSimpleDemo";

    private static BaseApplication mInstance;

    private static UserInfo userInfo;

    public static final String TAG = "BNSDKSimpleDemo";

    /**
     * Filled in by ensureCoreExists during onCreate; it is null before then.
     */
    public static CorePreferences corePreferences;

    public static synchronized BaseApplication getInstance() {
        return mInstance;
    }

    /**
     * Sets the log collection path and state before building the configuration. The config is then
     * created from corePreferences' two paths after copyAssetsFromPackage runs. Message-level
     * logging is enabled only when the debug-logs setting is on.
     */
    private void ensureCoreExists() {
        Factory.instance().setLogCollectionPath(this.getFilesDir().getAbsolutePath());
        Factory.instance().enableLogCollection(LogCollectionState.Enabled);
        corePreferences = new CorePreferences(this);
        corePreferences.copyAssetsFromPackage();
        Config config = Factory.instance().createConfigWithFactory(corePreferences.getConfigPath(), corePreferences.getFactoryConfigPath());
        corePreferences.setConfig(config);
        Factory.instance().setLoggerDomain(this.getString(R.string.app_name));
        Factory.instance().enableLogcatLogs(corePreferences.getLogcatLogsOutput());
        if (corePreferences.getDebugLogs())
            Factory.instance().getLoggingService().setLogLevel(LogLevel.Message);
    }

    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed here, before onCreate, so classes from secondary dex files can load during
        // startup.
        MultiDex.install(context);
    }

    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance returns this application to anything called during the
        // rest of startup.
        mInstance = this;
        SysInfo.init(this);
        ensureCoreExists();
        CrashHandler.getInstance().init(getApplicationContext());
    }
    
    public void initMapSDK() {
        SDKInitializer.initialize(this);
        SDKInitializer.setCoordType(CoordType.BD09LL);
	}

    /**
     * Returns null when external storage is not mounted.
     */
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }

        return null;
    }

	
	


    public UserInfo getUserInfo() {
        // Reloads from preferences when nothing is cached or the cached user has no id. A failed
        // read is ignored, and the cached value is returned, possibly null.
        if (userInfo == null || userInfo.getUserId() == null) {
            try {
            	userInfo = (UserInfo) PreferencesManager.getInstance(getInstance(),"userinfo").getObjectValue("userinfo");
            } catch (Exception e) {
            }
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        // A null argument is ignored, so this cannot clear the stored user. If the save fails, the
        // new user still stays cached in memory.
        if (userInfo != null) {
        	BaseApplication.userInfo = userInfo;
            try {
            	PreferencesManager.getInstance(getInstance(),"userinfo").setObjectValue("userinfo", BaseApplication.userInfo);
            	
            } catch (Exception e) {

            }
        }
    }

    
    public void clearAllNotification() {
    }

    

	public void destory(){
		
	}

}
