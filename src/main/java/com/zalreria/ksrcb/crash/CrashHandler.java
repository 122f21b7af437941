/*
 * Serves as an uncaught-exception handler. For a non-null throwable it starts a CrashReportTask
 * that uploads the crash details, waits two seconds, then asks the application to finish its
 * activity. A null throwable goes to the previous default handler when one exists.
 * getStackTraceText supplies the full trace text for the report.
 */
package com.zalreria.ksrcb.crash;

import com.zalreria.ksrcb.base.MainApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.xutils.common.util.LogUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    public final String tag = "CatchExcep";

    private Thread.UncaughtExceptionHandler defaultHandler;
    
    MainApplication application;

    public CrashHandler(MainApplication m){
        // Captured at construction, so it holds whatever default handler existed before this
        // object was made.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        application = m;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // shouldReport starts the upload as a side effect; only a null throwable with a saved
        // default handler takes the first branch.
        if (!shouldReport(ex) && defaultHandler != null)
        {
            defaultHandler.uncaughtException(thread, ex);
        }
        else
        {
            try
            {
                // The crashing thread waits two seconds, while the report thread started above
                // runs, before the activity is finished.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                LogUtil.w("error :", e);
            }
            application.finishActivity();
        }
    }

    private boolean shouldReport(Throwable throwable)
    {
        if (throwable == null)
        {
            return false;
        }
        else
        {
            new CrashReportTask(this,throwable).start();
        }
        return true;
    }
    
   
    final String getStackTraceText(Throwable throwable)
    {
        if (throwable == null)
        {
            return "";
        }

        throwable.getStackTrace().toString();
        String temp = "";
        try
        {
            // printStackTrace into a StringWriter yields the same multi-line text as the console
            // trace, causes included; if this fails, the exception's message is returned instead.
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            writer.flush();
            temp = writer.toString();
            printWriter.close();
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = e.getMessage();
        }
        
        return temp;
    }
}
