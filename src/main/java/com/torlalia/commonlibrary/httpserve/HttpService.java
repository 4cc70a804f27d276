/*
 * Android service that owns the local HTTP server: onCreate starts it, onDestroy stops it, and
 * START_STICKY asks the system to recreate the service after it is killed. The static helpers
 * start or stop the service from any Context, skipping a start when isWorked already finds it
 * running unless the start is forced. It is a started service, not a bound one, since onBind
 * returns null.
 */
package com.torlalia.commonlibrary.httpserve;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

public class HttpService extends Service {

    private LocalHttpServer httpServer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //启动http服务
        httpServer = new LocalHttpServer(this);
        try {
            // 30000 is the socket read timeout in milliseconds; the port comes from
            // LocalHttpServer. If start fails, the service stops, so a later start tries again.
            httpServer.start(30000);
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start requests only return here; the server is created once per service instance
        // in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (httpServer != null)
            httpServer.stop();
        super.onDestroy();
    }


    public static void startService(Context context, boolean isForceStart) {
        // With isForceStart true the running check is skipped, and startService on a running
        // service only reaches onStartCommand again.
        if (!isForceStart && isWorked(context)) return;//isForceStart是否强制开启
        context.startService(new Intent(context, HttpService.class));

    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, HttpService.class));
    }

    /**
     * 判断某个服务是否正在运行的方法
     *
     * @param context
     * @return 是否运行
     */
    public static boolean isWorked(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = activityManager
                .getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName()
                    .equals(HttpService.class.getName())) {
                return true;
            }
        }
        return false;
    }

}
