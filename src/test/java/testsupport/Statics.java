package testsupport;

import com.belvifen.sdk.config.KiyuConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps the static fields of app classes from one test to the next: reset() forgets the
 * singletons and the state they hold (objects tied to an earlier test's application), so every test
 * starts as a fresh run of the program does.
 */
public final class Statics {
    private static final String[] CLASSES = {
            "com.belvifen.sdk.KiyuSDK", "com.belvifen.sdk.MainActivity",
            "com.belvifen.sdk.activity.KiyuBaseActitity", "com.belvifen.sdk.utility.SharedPreferencesManager",
            "com.belvifen.sdk.utility.HttpRequest", "com.belvifen.sdk.utility.GooglePay",
            "com.belvifen.sdk.utility.MyCardPay", "com.elmerio.apk_download.DBHelper",
            "com.elmerio.apk_download.ObbHelper", "com.elmerio.apk_download.DownloadService",
            "org.cocos2dx.lua.PfHandlerImp", "org.cocos2dx.lua.AsynSdkReq", "org.cocos2dx.lua.AppActivity",
            "com.facebook.AccessToken", "com.appsflyer.AppsFlyerLib"};

    private Statics() {
    }

    /** Nulls every non-final static object field (Strings and arrays aside) of the app's singletons. */
    public static void reset() throws Exception {
        for (String name : CLASSES) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                Class<?> t = field.getType();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !t.isPrimitive() && !t.isArray()
                        && t != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        KiyuConfig.isDebug = false;
        KiyuConfig.isDev = false;
        KiyuConfig.ENV_PATH = "http://api.gamesdk.example";
    }
}
