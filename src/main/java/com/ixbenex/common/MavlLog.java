/*
 * Wraps android.util.Log so that every message is tagged "MavLog" plus a caller-supplied suffix
 * and begins with the caller's "[ file:line ]" taken from the current stack. The v, d and i
 * methods and printThreadStackTrace write only while the static debug flag is on, and return 0
 * otherwise. The w, e and wtf methods always write. String-tag overloads wrap the tag in a Tag and
 * delegate to the Tag overloads. The Throwable overloads with a String tag fold the exception
 * message into the text and drop the throwable, while those with a Tag pass it to Log.
 */
package com.ixbenex.common;

import android.util.Log;

public final class MavlLog {

    /**
     * Prefix that Tag.toString puts before every suffix; also the fixed tag for
     * printThreadStackTrace and v().
     */
    private static final String TAG = "MavLog";

    /**
     * These values equal android.util.Log's levels (VERBOSE 2 through ASSERT 7), so they can be
     * passed straight to isLoggable.
     */
    public static final int ASSERT = 7;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;
    public static final int DEFAULT_VALUE = 0;
    private static MavlLog mInstance;

    /**
     * Gates v, d, i and printThreadStackTrace. It is volatile because MavlSdkManager sets it from
     * a background thread.
     */
    private static volatile boolean mDebug;

    /**
     * Here it only supplies the class name for getCodeAddress. It is created lazily on the first
     * call.
     */
    public static synchronized MavlLog getInstance() {
        if (mInstance == null) {
            mInstance = new MavlLog();
        }
        return mInstance;
    }

    public static void enableDebug(boolean enable) {
        mDebug = enable;
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static boolean isDebug() {
        return mDebug;
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void printThreadStackTrace() {
        String trace = "\n-------------------------------------------------------------";
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        // Starting at -3 drops the first three frames and numbers the rest from 1. With five
        // frames, i runs -2, -1, 0, 1, 2, so only the last two are written, labelled 1 and 2.
        int i = -3;
        for (StackTraceElement stackElement : stackElements) {
            if (++i > 0)
                trace += "\n" + i + "\t" + stackElement;
        }
        trace += "\n-------------------------------------------------------------";
        // The trace string is built even when debug is off; only the output is gated.
        if (MavlLog.mDebug) {
            Log.v(TAG, trace);
        }
    }

    /**
     * Only the throwable's message is logged, not its stack trace. A null message prints the trace
     * to stderr and is replaced by a fixed text.
     */
    public static int wtf(String tag, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        // The delegate prepends the caller address again, so the line carries the same address
        // twice.
        return wtf(tag, getCodeAddress() + " Excetpion: " + contentString);
    }

    public static int wtfStack(String tag, String msg) {
        return wtfStack(new Tag(tag), msg);
    }

    public static int wtfStack(Tag tg, String msg) {
        return Log.wtf(tg.toString(), getCodeAddress() + " - " + msg);
    }

    public static int v(String tag, String msg) {
        return v(new Tag(tag), msg);
    }

    public static int wtf(String tag, String msg) {
        return wtf(new Tag(tag), msg);
    }

    /**
     * The String-tag v, d, i, w and e overloads that take a Throwable follow this same pattern:
     * they fold in the message, pass no throwable to Log and repeat the address.
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        return wtf(tag, getCodeAddress() + " Excetpion: " + contentString + " msg: " + msg);
    }

    public static int wtf(Tag tag, String msg) {
        return Log.wtf(tag.toString(), getCodeAddress() + " - " + msg);
    }

    public static void v(String msg) {
        v("", msg);
    }

    /**
     * With debug off it returns 0 without logging; otherwise it returns Log.v's result.
     */
    public static int v(Tag tg, String msg) {
        if (mDebug) {
            return Log.v(tg.toString(), getCodeAddress() + " - " + msg);
        }
        return 0;
    }

    public static void v() {
        if (mDebug) {
            Log.v(TAG, getCodeAddress());
        }
    }

    public static int v(String tag, String msg, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        return v(tag, getCodeAddress() + " Excetpion: " + contentString + " msg: " + msg);
    }

    /**
     * Unlike the String-tag variant, this passes the throwable to Log, so its stack trace is
     * logged.
     */
    public static int v(Tag tg, String msg, Throwable tr) {
        if (mDebug) {
            return Log.v(tg.toString(), getCodeAddress() + " - " + msg, tr);
        }
        return 0;
    }

    public static int d(String tag, String msg) {
        return d(new Tag(tag), msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        return d(tag, getCodeAddress() + " Excetpion: " + contentString + " msg: " + msg);
    }

    public static int d(Tag tg, String msg) {
        if (mDebug) {
            return Log.d(tg.toString(), getCodeAddress() + " - " + msg);
        }
        return 0;
    }

    public static int d(Tag tg, String msg, Throwable tr) {
        if (mDebug) {
            return Log.d(tg.toString(), getCodeAddress() + " - " + msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        return i(new Tag(tag), msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        return i(tag, getCodeAddress() + " Excetpion: " + contentString + " msg: " + msg);
    }

    public static int i(Tag tg, String msg) {
        if (mDebug) {
            return Log.i(tg.toString(), getCodeAddress() + " - " + msg);
        }
        return 0;
    }

    public static int i(Tag tg, String msg, Throwable tr) {
        if (mDebug) {
            return Log.i(tg.toString(), getCodeAddress() + " - " + msg, tr);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        return w(new Tag(tag), msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        return w(tag, getCodeAddress() + " Excetpion: " + contentString + " msg: " + msg);
    }

    /**
     * The w, e and wtf paths ignore mDebug and always write.
     */
    public static int w(Tag tg, String msg) {
        return Log.w(tg.toString(), getCodeAddress() + " - " + msg);
    }

    public static int w(Tag tg, String msg, Throwable tr) {
        return Log.w(tg.toString(), getCodeAddress() + " - " + msg, tr);
    }

    public static int e(String tag, String msg) {
        return e(new Tag(tag), msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        String contentString = tr.getMessage();
        if (contentString == null) {
            tr.printStackTrace();
            contentString = "no exception msg!";
        }

        return e(tag, getCodeAddress() + " Excetpion: " + contentString + " msg: " + msg);
    }

    public static int e(Tag tg, String msg) {
        return Log.e(tg.toString(), getCodeAddress() + " - " + msg);
    }

    public static int e(Tag tg, String msg, Throwable tr) {
        return Log.e(tg.toString(), getCodeAddress() + " - " + msg, tr);
    }

    // Returns "[ file:line ]" of the first stack frame outside Thread and this class.
    private static String getCodeAddress() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if(stackTraceElements == null) {
            return null;
        }
        for (StackTraceElement element : stackTraceElements) {
            // Native frames are skipped too. The class-name match covers every frame of this
            // class, so the first frame left is the code that called the public log method.
            if (element.isNativeMethod() || element.getClassName().equals(Thread.class.getName()) || element.getClassName().equals(MavlLog.getInstance().getClass().getName())) {
                continue;
            } else {
                return "[ " + element.getFileName() + ":" + element.getLineNumber() + " ]";
            }
        }
        // A null result is concatenated by callers as the text "null".
        return null;
    }

    /**
     * Holds a tag suffix. toString yields "MavLog" + value, so new Tag("Ads") logs under
     * "MavLogAds", and v(String), which passes "", logs under plain "MavLog".
     */
    public static final class Tag {

        final String mValue;

        public Tag(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return TAG + mValue;
        }
    }
}
