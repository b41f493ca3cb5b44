/*
 * Picks a NativeSpellChecker implementation from the os.name system property. Failures are
 * reported to the caller's callback on the GUI thread. On success, the Windows and macOS branches
 * return new instances without calling the callback; the Linux branch hands it to the Hunspell
 * checker. Every path that returns null first schedules a false result.
 */
package net.calrora.client.utils.spellcheck;

import java.util.Locale;
import java.util.function.Consumer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

public final class NativeSpellCheckerFactory
{
  private static final String TAG = "NativeSpellCheckerFactory";

  private NativeSpellCheckerFactory() {}

  /**
   * Creates the platform-appropriate spell checker.
   *
   * @param readyCallback receives false when no checker can be provided
   * @return the checker instance, or null if the platform is not supported or creation failed
   */
  public static NativeSpellChecker create(Consumer<Boolean> readyCallback)
  {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    // Matching works on a lowercased os.name with Locale.ROOT, so the result does not depend on
    // the default locale.
    if (os.contains("win"))
    {
      return createWindows(readyCallback);
    }
    else if (os.contains("linux") || os.contains("nux"))
    {
      return createLinux(readyCallback);
    }
    else if (os.contains("mac"))
    {
      return createMac(readyCallback);
    }
    ClientSingleton.toLog(TAG, "SpellCheck: unsupported platform: " + os);
    invokeCallback(readyCallback, false);
    return null;
  }

  private static NativeSpellChecker createWindows(Consumer<Boolean> readyCallback)
  {
    if (!isWindows8OrLater())
    {
      ClientSingleton.toLog(TAG, "SpellCheck: Windows < 8 not supported");
      invokeCallback(readyCallback, false);
      return null;
    }
    ClientSingleton.toLog(TAG, "SpellCheck: WindowsSpellChecker created (init deferred to worker thread)");
    return new WindowsSpellChecker();
  }

  private static NativeSpellChecker createMac(Consumer<Boolean> readyCallback)
  {
    ClientSingleton.toLog(TAG, "SpellCheck: MacSpellChecker created (init deferred to worker thread)");
    return new MacSpellChecker();
  }

  private static NativeSpellChecker createLinux(Consumer<Boolean> readyCallback)
  {
    try
    {
      // The Hunspell checker receives the callback itself; any exception from its constructor
      // becomes a false callback and a null result.
      HunspellSpellChecker checker = new HunspellSpellChecker(readyCallback);
      ClientSingleton.toLog(TAG, "SpellCheck: HunspellSpellChecker created");
      return checker;
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "SpellCheck: HunspellSpellChecker failed: " + e.getMessage());
      invokeCallback(readyCallback, false);
      return null;
    }
  }

  /**
   * os.version is read as major.minor; Windows 8 reports 6.2, so 6.2 or any major above 6 passes.
   * "6.1" gives false, and an unparsable value also gives false.
   */
  private static boolean isWindows8OrLater()
  {
    try
    {
      String ver = System.getProperty("os.version", "0.0");
      String[] parts = ver.split("\\.");
      int major = Integer.parseInt(parts[0]);
      int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
      return major > 6 || (major == 6 && minor >= 2);
    } catch (Exception e)
    {
      return false;
    }
  }

  private static void invokeCallback(Consumer<Boolean> cb, boolean result)
  {
    // A null callback is skipped; otherwise the result is posted to the GUI thread through
    // TimerExecutor instead of being delivered on the caller's thread.
    if (cb == null) return;
    TimerExecutor.getInstance().startInGUI(() -> cb.accept(result));
  }
}
