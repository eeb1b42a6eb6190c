/*
 * Keeps per-video download state in the private SharedPreferences file "C_VIDEO_INFO". Each
 * value's key is the video's uuid plus a suffix (_len, _breakpoint, _complete, _isDowning,
 * _filepath), so many videos share the one file. Setters commit synchronously, and getters give 0,
 * false or an empty string when nothing is stored. A separate helper reads an HTTP redirect target
 * without following it.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoCacheUtil {

    /**
     * 标记视频总长度
     */
    public static void setVideoLength(Context context, String uuid, long len) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(uuid + "_len", len);
        // commit writes to disk before returning, so call these off the main thread if that
        // matters.
        editor.commit();
    }

    public static long getVideoLength(Context context, String uuid) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        // A result of 0 means either that no length was stored or that 0 was stored.
        return preferences.getLong(uuid + "_len", 0l);
    }

    /**
     * 标记断点
     */
    public static void setBreakpoint(Context context, String uuid, long pos) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(uuid + "_breakpoint", pos);
        editor.commit();
    }

    public static void markComplete(Context context, String uuid) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Completion is saved as 1; isComplete tests for exactly 1, and nothing here clears it.
        editor.putInt(uuid + "_complete", 1);
        editor.commit();
    }

    public static boolean isComplete(Context context, String uuid) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        return preferences.getInt(uuid + "_complete", 0) == 1;
    }

    public static void setDownloading(Context context, String uuid, int downloading) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Any stored value other than 1 reads back as not downloading, so passing 0 clears the
        // flag.
        editor.putInt(uuid + "_isDowning", downloading);
        editor.commit();
    }

    public static boolean isDownloading(Context context, String uuid) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        return preferences.getInt(uuid + "_isDowning", 0) == 1;
    }

    public static long getBreakpoint(Context context, String uuid) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        // Returns 0 when no breakpoint was stored, so a download with no record starts from the
        // beginning.
        return preferences.getLong(uuid + "_breakpoint", 0l);
    }

    /**
     * 标记文件路径
     */
    public static void setFilePath(Context context, String uuid, String dir, String suffix) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Saves the joined path, not its parts; for example dir "/cache", uuid "abc" and suffix
        // ".mp4" give "/cache/abc.mp4".
        editor.putString(uuid + "_filepath", dir + File.separator + uuid + suffix);
        editor.commit();
    }


    public static String getFilePath(Context context, String uuid) {
        SharedPreferences preferences = context.getSharedPreferences("C_VIDEO_INFO", Context.MODE_PRIVATE);
        // An empty string means no path has been recorded for this uuid.
        return preferences.getString(uuid + "_filepath", "");
    }

    public static String getRedirectLocation(String adress) {
        String rdl = null;
        try {
            URL url = new URL(adress);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply keeps its Location header for reading
            // here.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            // getHeaderField connects implicitly. It returns null when the reply has no Location
            // header, and an IOException also leaves the result null.
            rdl = conn.getHeaderField("Location");
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rdl;
    }

}
