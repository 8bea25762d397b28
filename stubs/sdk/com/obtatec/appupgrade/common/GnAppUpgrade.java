// Stand-in for the maker's app upgrade library: the upgrade client behind FactoryAppUpgrade.
// Every result is reported on the main thread. Nothing is fetched: a check needs a connected
// network (else error 101), the "download" of an offered version only reports progress toward a
// file in the app's cache dir, and install opens that file with the platform package installer.
package com.obtatec.appupgrade.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

class GnAppUpgrade implements IGnAppUpgrade {
    private static final int STATE_NEW_VERSION = 1;
    private static final int STATE_NO_NEW_VERSION = 2;
    private static final int STATE_DOWNLOAD_COMPLETE = 3;
    private static final int ERROR_NO_VERSION = 100;
    private static final int ERROR_NO_NETWORK = 101;
    private static final int DOWNLOAD_STEPS = 4;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile CallBack mCallBack;
    private volatile Context mContext;
    private volatile String mPackageName;
    private volatile String mFoundVersion;
    private volatile String mReleaseNote;

    @Override
    public void initial(CallBack callBack, Context context, String packageName) {
        mCallBack = callBack;
        mContext = context;
        mPackageName = packageName;
    }

    void release() {
        mCallBack = null;
    }

    @Override
    public Runnable checkApkVersion(boolean auto, boolean second) {
        return new Runnable() {
            @Override
            public void run() {
                if (!networkConnected()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mCallBack.onError(ERROR_NO_NETWORK, mPackageName);
                        }
                    });
                    return;
                }
                String[] offer = FactoryAppUpgrade.offer();
                if (offer != null && isNewer(offer[0], installedVersion())) {
                    mFoundVersion = offer[0];
                    mReleaseNote = offer[1];
                    postState(STATE_NEW_VERSION, mPackageName);
                } else {
                    postState(STATE_NO_NEW_VERSION, mPackageName);
                }
            }
        };
    }

    @Override
    public String getReleaseNote() {
        return mReleaseNote;
    }

    @Override
    public Runnable downLoadApk() {
        return new Runnable() {
            @Override
            public void run() {
                final File apk = apkFile();
                if (apk == null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mCallBack.onError(ERROR_NO_VERSION, mPackageName);
                        }
                    });
                    return;
                }
                for (int i = 1; i <= DOWNLOAD_STEPS; i++) {
                    final int done = i;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mCallBack.onDownLoading(DOWNLOAD_STEPS, done, apk.getPath());
                        }
                    });
                }
                postState(STATE_DOWNLOAD_COMPLETE, mPackageName);
            }
        };
    }

    @Override
    public Runnable installApk(final Activity activity, final int requestCode) {
        return new Runnable() {
            @Override
            public void run() {
                final File apk = apkFile();
                if (apk == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apk),
                                "application/vnd.android.package-archive");
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
            }
        };
    }

    // Where the found version's package would be saved; null before a version was found.
    private File apkFile() {
        Context context = mContext;
        String version = mFoundVersion;
        if (context == null || version == null) {
            return null;
        }
        return new File(context.getCacheDir(), mPackageName + "-" + version + ".apk");
    }

    private boolean networkConnected() {
        Context context = mContext;
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private String installedVersion() {
        Context context = mContext;
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // Compares dotted versions number by number ("1.10" > "1.9"); an unknown installed version
    // counts as older.
    static boolean isNewer(String offered, String installed) {
        if (installed == null) {
            return true;
        }
        String[] a = offered.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    // The leading digits of a version part ("3beta" is 3).
    private static int number(String part) {
        int n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    private void postState(final int state, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                mCallBack.onOperationStateChange(state, msg);
            }
        });
    }

    // Runs r on the main thread, unless the client was released or never initialised by then.
    private void post(final Runnable r) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    r.run();
                }
            }
        });
    }
}
