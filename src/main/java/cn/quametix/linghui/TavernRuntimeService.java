/*
 * Each start command first ends the process left by the previous one, then launches a new one with
 * the port, data and connection options from the intent extras. Its output and error streams are
 * merged and appended to the file named by the "log" extra. A null intent or a failed launch stops
 * the service, and START_NOT_STICKY keeps the system from restarting it.
 */
package cn.quametix.linghui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs the bundled Node.js tavern runtime (the APK's libnode.so) as a child process, with
 * server.js in the given directory. Stopping the service, or a new start, ends the process.
 */
public class TavernRuntimeService extends Service {
    private Process runtime;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopRuntime();
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        File log = new File(intent.getStringExtra("log"));
        ProcessBuilder builder = new ProcessBuilder(
                new File(getApplicationInfo().nativeLibraryDir, "libnode.so").getAbsolutePath(),
                "server.js",
                "--port", String.valueOf(intent.getIntExtra("port", 0)),
                "--data", intent.getStringExtra("data"),
                "--connection", intent.getStringExtra("connection"))
                .directory(new File(intent.getStringExtra("directory")))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        try {
            // If start throws, runtime stays null, because stopRuntime already cleared it.
            runtime = builder.start();
        } catch (IOException error) {
            Log.w("LuociTavern", "酒馆运行环境未能启动");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void stopRuntime() {
        Process process = runtime;
        runtime = null;
        if (process == null) return;
        // Asks the process to end, waits up to two seconds, then kills it; an interrupt kills at
        // once and restores the thread's interrupt flag.
        process.destroy();
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException error) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onDestroy() {
        stopRuntime();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
