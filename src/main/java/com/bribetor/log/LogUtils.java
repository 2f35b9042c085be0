package com.bribetor.log;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.bribetor.dialog.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogUtils {

    /**
     * Returns the last lines of the device log written under tag at level or above (V, D, I, W,
     * E, F), one line each, by running logcat. All other tags are silenced. On an error the
     * error text is returned instead.
     */
    public static String getLogs(String tag, String level, int lines) {
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", String.valueOf(lines), tag + ":" + level, "*:S"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null;) {
                sb.append(line);
                sb.append('\n');
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            Log.e(tag, "Error getting logs", e);
            return e.toString();
        }
        return sb.toString();
    }

    /**
     * Writes logs to fileName in the app's folder on external storage, the folder that also holds
     * the database backup, replacing any earlier file. The folder is created if missing. The
     * result, the file's path or the error, is shown in a dialog.
     */
    public static void saveLogsAndShowResult(Activity activity, String app, String fileName, String logs) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + app);
        File logFile = new File(dir, fileName);
        try {
            // mkdirs' result is ignored; a folder that could not be made surfaces as the
            // IOException from FileWriter.
            dir.mkdirs();
            FileWriter writer = new FileWriter(logFile);
            try {
                writer.write(logs);
            } finally {
                writer.close();
            }
            Dialogs.displayAlert("Logs saved", "Logs written to " + logFile.getAbsolutePath(), activity);
        } catch (IOException e) {
            Log.e(app, "Error saving logs to " + logFile, e);
            Dialogs.displayAlert("Unable to save logs", e.getMessage(), activity);
        }
    }
}
