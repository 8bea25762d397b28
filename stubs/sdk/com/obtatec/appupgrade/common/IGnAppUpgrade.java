// Stand-in for the maker's app upgrade library: the upgrade client the app drives. Each action is
// a Runnable the caller starts on its own thread; results come back through CallBack.
package com.obtatec.appupgrade.common;

import android.app.Activity;
import android.content.Context;

public interface IGnAppUpgrade {
    // onOperationStateChange states: 1 new version found, 2 no new version, 3 download complete.
    interface CallBack {
        void onDownLoading(int total, int downloaded, String path);

        void onError(int errorCode, String msg);

        void onOperationStateChange(int state, String msg);
    }

    void initial(CallBack callBack, Context context, String packageName);

    Runnable checkApkVersion(boolean auto, boolean second);

    String getReleaseNote();

    Runnable downLoadApk();

    Runnable installApk(Activity activity, int requestCode);
}
