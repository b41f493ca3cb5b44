/*
 * Buffers timestamped log lines in memory and appends them to a log file in the background. toLog
 * stamps each message, queues it and echoes it to standard output. A daemon timer repeatedly
 * starts a thread that calls write to drain the queue into the file. getLogFile sets lock to pause
 * flushing for a minute so the file can be read, and clearLogFile deletes the file and resets
 * lock. The error overloads add stack detail to the message before logging.
 */
package smile.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class ResourceStore
{
    /**
     * SimpleDateFormat is not thread-safe, so toLog synchronizes on this shared instance while
     * formatting.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH.mm.ss.SSS");
    public static File file = new File(System.getProperty("user.home"),
                                       "log.txt");

    /**
     * Holds formatted lines from toLog until write removes and prints them, oldest first.
     */
    private static Vector records = new Vector();
    /**
     * Epoch millis until which write skips flushing; 0 lets it flush on the next tick.
     */
    private static volatile long lock;
    /**
     * A daemon timer, so it does not keep the JVM running.
     */
    private static Timer  timer = new Timer(true);

    static
    {
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                new Thread()
                {
                    public void run()
                    {
                        write();
                    }
                }.start();
            }
        };

        // The first flush runs after 5000 ms, then one runs every 500 ms; write is synchronized,
        // so the threads each tick starts flush one at a time.
        timer.schedule(timerTask, 5000, 500);


        // At class load, a file over 10,000,000 bytes is deleted so the log starts empty.
        if (file.length() > 10000000)
        {
            file.delete();
            file = new File(System.getProperty("user.home"), "log.txt");
        }
    }

    public static void setLogFilePath(String path)
    {
        file = new File(path);
    }

    public static void error(String message, final Throwable ex)
    {
        String text = message + " " + ex.toString();

        StackTraceElement[] arr = ex.getStackTrace();

        // Other exceptions get only the first frame whose text starts with a listed prefix; a
        // NullPointerException gets every frame, one per line.
        if (ex instanceof NullPointerException == false)
        {
            for (int i = 0; i < arr.length; i++)
            {
                String frame = arr[i].toString();

                if (frame.startsWith("smile.")
                        || frame.startsWith("com.smile.")
                        || frame.startsWith("cubik."))
                {
                    text += "(at " + frame + ")";

                    break;
                }
            }
        }
        else
        {
            for (int i = 0; i < arr.length; i++)
            {
                text += ("\n" + arr[i]);
            }
        }

        error(text);
    }

    public static void error(String message)
    {
        toLog(message);
    }

    public static void syslog(String message)
    {
        toLog(message);
    }

    public static void toLog(String text)
    {
        String stamp;
        synchronized (sdf)
        {
            stamp = sdf.format(new java.util.Date());
        }
        String line = stamp + "\t" + text + "\r\n";

        records.add(line);

        // Echoing stops only when the property is exactly "false"; an unset property still echoes.
        if ("false".equals(System.getProperty("debuglog")) == false)
        {
            System.out.println(line);
        }
    }

    private static synchronized void write()
    {
        // While a pause is active, lines keep queuing and are written by the first tick after it
        // ends.
        if (lock > System.currentTimeMillis())
        {
            return;
        }

        try
        {
            // Opens in append mode, keeping the file's existing lines.
            PrintWriter prn = new PrintWriter(
                new FileOutputStream(file, true));

            while (records.isEmpty() == false)
            {
                prn.print((String) records.remove(0));
            }

            prn.close();
        }
        catch (Exception e)
        {
            // The error is queued like any other line and written on a later flush.
            toLog(e.toString());
        }
    }

    public static File getLogFile()
    {
        // 暂停后台写入一分钟，以便调用方读取日志文件
        lock = System.currentTimeMillis() + 60000;

        try
        {
            // Waits one timer period before returning the file.
            Thread.sleep(500);
        }
        catch (Exception e)
        {
        }

        return file;
    }

    public static long getLogSize()
    {
        return file.length();
    }

    public static void clearLogFile()
    {
        file.delete();
        // Keeps the same path; with lock reset, queued lines go to a new file on the next tick.
        file = new File(file.getAbsolutePath());
        lock = 0;
    }
}
