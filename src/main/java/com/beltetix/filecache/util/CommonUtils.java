/*
 * Runs background work and small I/O chores for callers: a static block picks the shared AsyncTask
 * thread pool once, executeTask submits tasks to it, and sleep, closeQuietly and isUrl reduce
 * failures to plain outcomes instead of exceptions.
 */
package com.beltetix.filecache.util;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils
{
    /**
     * Stays null below HONEYCOMB; executeTask reads it only on HONEYCOMB and later, where the
     * static block has set it.
     */
    public static Executor executor = null;

    static
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // With DiscardOldestPolicy, a full pool drops its oldest queued task rather than
            // throwing RejectedExecutionException at the caller of executeTask.
            if (executor instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            }
        }
    }

    /**
     * 线程休眠
     * 
     * @param millis
     */
    public static void sleep(long millis)
    {
        // Zero or negative durations return at once and leave the interrupt flag untouched.
        if (millis > 0)
        {
            try
            {
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
                // 恢复中断标志，调用方据此得知已被取消
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 执行后台任务
     * 
     * @param task
     */
    public static void executeTask(AsyncTask task)
    {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(executor);
        }
    }

    /**
     * 关闭Closeable
     * 
     * @param closeable
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }

        // Any Throwable from close, errors included, is swallowed.
        try
        {
            closeable.close();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * 判断是否是网络地址
     * 
     * @param text
     * @return
     */
    public static boolean isUrl(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            return false;
        }

        Pattern p = Pattern.compile("(http://|ftp://|https://|www)" + "[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)*?" + "[^\u4e00-\u9fa5\\s]*");
        Matcher m = p.matcher(text);
        return m.matches();
    }
}
