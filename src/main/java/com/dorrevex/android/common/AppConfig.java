/*
 * Builds and holds one Api for the process, wiring it with Android HTTP, event loop and thread
 * launcher plus web service settings read from string resources. getInstance must run first, since
 * construction is what fills the Api and the snow and debug flags. The constructor also registers
 * the sports listed in resources and a default sport. It then reads the debug flag from Api
 * settings and the snow flag from a sport resource string.
 */
package com.dorrevex.android.common;

import android.content.Context;

import com.dorrevex.android.core.R;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.SDCardController;
import com.sytevel.trace.lib.AndroidEventLoop;
import com.sytevel.trace.lib.AndroidHttp;
import com.sytevel.trace.lib.AndroidThreadLauncher;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.EventLoop;
import com.sytevel.trace.lib.Http;
import com.sytevel.trace.lib.HttpConfig;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.ThreadLauncher;
import com.sytevel.util.CLogImpl;

/**
 * Process-wide holder of the Api, which the Java core in com.sytevel.trace.lib implements.
 */
public class AppConfig {

    // SNOW/SURF APP
    private static boolean IS_SNOW = true;
    private static boolean IS_DEBUG = false;
    private static AppConfig appConfig;

    /**
     * Only the first call's context is used, and that call also initialises ExLog; later calls
     * return the same object.
     */
    public static AppConfig getInstance(Context context) {
        if (appConfig == null) {
            appConfig = new AppConfig(context);
            ExLog.initLog(context, new CLogImpl());
        }
        return appConfig;
    }

    // public accessor for other modules from common
    private Api mApi;
    /**
     * Reads the static instance directly, so calling it before getInstance throws
     * NullPointerException.
     */
    public static Api getApiInstance() {
        return appConfig.mApi;
    }

    private AppConfig(Context context) {
        String rootDir = SDCardController.getRootDirectoryPath(context);
        Http httpImpl = new AndroidHttp(context.getApplicationContext());
        EventLoop mainThread = new AndroidEventLoop();
        ThreadLauncher threadLauncher = new AndroidThreadLauncher();

        HttpConfig httpConfig = new HttpConfig( context.getString(R.string.arwebservice_scheme),
                                                context.getString(R.string.arwebservice_host),
                                                context.getString(R.string.arwebservice_api_uri),
                                                context.getString(R.string.arwebservice_client_token),
                                                context.getString(R.string.arwebservice_client_secret),
                                                "","");

        mApi = Api.createApi(rootDir, httpConfig, httpImpl, mainThread, threadLauncher);
        String[] sportKeys = context.getResources().getStringArray(R.array.subsport_keys_upload);
        String[] sportNames = context.getResources().getStringArray(R.array.subsport_names_upload);
        // Keys and names pair by index; a names array shorter than the keys array throws, and
        // extra names are ignored.
        for(int i=0; i<sportKeys.length; i++) {
            mApi.registerSport(new Sport(sportNames[i], sportKeys[i]));
        }

        String defaultSportKey = context.getString(R.string.app_default_sub_sport);
        // Display name comes from the key through ValueHelper.upcaseFirstLetter; the sport is then
        // looked up by key and made the default.
        mApi.registerSport(new Sport(ValueHelper.upcaseFirstLetter(defaultSportKey), defaultSportKey));
        Sport defaultSport = mApi.sportByKey(defaultSportKey);
        mApi.setDefaultSport(defaultSport);
        // A missing debug_mode setting counts as false.
        Boolean dbg =mApi.getSettingBoolForKey("debug_mode"); IS_DEBUG = (dbg!=null?dbg:false);
        // Only the exact resource value "snow" marks a snow app.
        IS_SNOW = "snow".equals(context.getString(R.string.app_sport_string));
    }

    /**
     * Returns the initial true until the constructor has run.
     */
    public static boolean isSnowApp() {
        return IS_SNOW;
    }
    public static boolean isDebug() {return IS_DEBUG;}

    public Api getApi() {
        return mApi;
    }
}
