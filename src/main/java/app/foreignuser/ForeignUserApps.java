/*
 * Watches for an app that runs under a different Android user, such as a cloned messenger, and
 * shows a block screen when one is found. checkForeignApp arms a short watch window and starts or
 * wakes a single background thread. That thread sleeps until the window ends; then processEvents
 * reads new usage events. When the newest activity event is a pause on an unlocked screen, it
 * tests the package last reported by the accessibility service. The test combines a scan of
 * /proc/net socket owners with a persisted map of packages marked foreign within the last three
 * hours. watchUntil, deadline and lastTimestamp are shared between callers and the thread.
 */
package app.foreignuser;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppRegistry;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import accessibility.AccessibilityApi;

import app.log2.LogWorker;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.google.gson.Gson;

// Detects a messenger running under another user handle (dual messenger)
// from usage events and from the owners of sockets in /proc/net.
public abstract class ForeignUserApps
{
  /**
   * Package names from the settings; when the list is empty, every package is treated as allowed.
   * refreshPackageList replaces it as a whole.
   */
  private static ArrayList packageList;

  /**
   * The single checker thread, started once by checkForeignApp; its loop catches every Throwable,
   * so an error in one round does not end the thread.
   */
  private static final Thread checkerThread = new Thread( "testForAppFromAnotherUserHandleIfNeeded" )
  {
    @Override
    public synchronized void run()
    {
      while( true )
      {
        try
        {
          // The package checked is the last one reported by the accessibility service, read before
          // the window test.
          String pkg = AccessibilityApi.lastPackageName;

          // watchUntil is Long.MAX_VALUE while disarmed, so this runs only after checkForeignApp
          // or processEvents has set a finite time that has now passed.
          if( SystemClock.elapsedRealtime() >= getWatchUntil() )
          {
            ForeignUserApps.processEvents( pkg );
          }

          // The thread sleeps after every round, for at least 50 ms, so the loop never spins.
          ForeignUserApps.waitForNextCheck();
        }
        catch( Throwable th )
        {
        }
      }
    }
  };

  // Time at which the current sleep of the checker thread ends.
  private static long deadline = Long.MAX_VALUE;

  /**
   * Start of the next usage-event query, set to one millisecond before the newest event read; it
   * is 0 until then, so the first query starts at startTime.
   */
  private static long lastTimestamp;

  /**
   * Elapsed-realtime moment at which the thread should next run processEvents; volatile because
   * callers write it and the checker thread reads it.
   */
  private static volatile long watchUntil;

  /**
   * Maps each foreign uid already seen to its joined package names; a uid is examined only the
   * first time it appears.
   */
  private static final HashMap uidPackages = new HashMap();
  /**
   * Reused event buffer; after a query loop it holds the last event read, of any type. While it is
   * null, initParams has not yet run.
   */
  private static UsageEvents.Event lastEvent = null;
  /**
   * Latest resume or pause event, kept across calls so that a pause read in an earlier query still
   * counts.
   */
  private static final LastEventState eventState = new LastEventState();
  private static UsageStatsManager usageStats = null;
  /**
   * Lower bound for usage queries, so events from before this class was loaded are never read.
   */
  private static final long startTime = System.currentTimeMillis();


  private static long getDeadline()
  {
    return deadline;
  }

  private static long getLastTimestamp()
  {
    return lastTimestamp;
  }

  private static long getWatchUntil()
  {
    return watchUntil;
  }


  /**
   * Reads a whole file as text through the caller's buffer; any error ends reading and returns
   * what was read so far, possibly an empty string.
   */
  private static String readFile( String fileName, byte[] buffer )
  {
    StringBuilder sb = new StringBuilder();
    BufferedInputStream bis = null;

    try
    {
      bis = new BufferedInputStream( new FileInputStream( fileName ) );

      for( int n; (n = bis.read( buffer )) != -1; )
        sb.append( new String( buffer, 0, n ) );
    }
    catch( Throwable th )
    {
    }
    finally
    {
      try
      {
        if( bis != null )
          bis.close();
      }
      catch( Exception ex )
      {
      }
    }

    return sb.toString();
  }


  // Scans the socket tables in /proc/net for uids of another user (uid > 19999)
  // not seen before. Returns true if such a uid belongs to the given package.

  private static boolean isExistUidsFromAnotherUser( String pn )
  {
    boolean ret = false;

    try
    {
      if( pn.isEmpty() || !isAllowedPackage( pn ) )
        return ret;

      // One 100000-byte buffer is shared by every file read in this scan.
      byte[] buffer = new byte[ 100000 ];

      for( String pname : NsVpnService.protocolNames )
      {
        String fileName = "/proc/net/" + pname;

        String str = readFile( fileName, buffer );
        String sarr[] = str.split( "\n" );

        for( int j = 0; j < sarr.length; ++j )
        {
          // Lines with no ':' are skipped. The third space-separated token after the last colon is
          // read as the socket owner's uid; an empty token, which adjacent spaces produce, is
          // skipped.
          int ndx = sarr[ j ].lastIndexOf( ':' );

          if( ndx == -1 )
            continue;

          String sa[] = sarr[ j ].substring( ndx ).split( " ", 4 );

          try
          {
            if( sa.length >= 3 && !sa[ 2 ].isEmpty()  )
            {
              int uid = Integer.parseInt( sa[ 2 ] );

              // Values above 19999 lie outside user 0's app uid range of 10000 to 19999. Each such
              // uid is handled once, because it is cached below even when it does not match.
              if( uid > 19999 && !uidPackages.containsKey( uid ) )
              {
                StringBuilder packs = new StringBuilder();

                for( String p : Utils.getPackageManager().getPackagesForUid( uid ) )
                  packs.append( p ).append( ";" );

                uidPackages.put( uid, packs.toString() );

                LogWorker.logImportant( "ForeignUserHandleApps", "got new socket owned by a foreign user uid=" + uid + ", packages=" + packs );

                // Substring test on a joined list such as "com.a;com.b;". A match marks the
                // package foreign for three hours and ends the scan at once, leaving later lines
                // unread until the next call.
                if( packs.toString().contains( pn ) )
                {
                  SuspectedForeignPackages.getInstance().markForeign( pn );
                  return true;
                }
              }
            }
          }
          catch( Throwable th )
          {
            // A failure on one line, such as a non-numeric token, is logged and the scan goes on
            // with the next line.
            LogWorker.debug( "ForeignUserHandleApps", "On 'isExistUidsFromAnotherUserHandles' " + th );
          }
        }
      }
    }
    catch( Throwable th )
    {
      LogWorker.debug( "ForeignUserHandleApps", "On 'isExistUidsFromAnotherUserHandles' " + th );
    }

    return ret;
  }


  private static boolean isEnabled()
  {
    // Both the detection setting and the filter must be on.
    return SettingsUpdater.isFlagSet( AppSettings.detectAppsFromAnotherUserHandle ) && CyviFenApplication.ProtectionController.isFilterEnabled();
  }

  // If namePassed == true the package is checked even when it is not in the package list.

  private static boolean shouldCheck( boolean namePassed, String pkgName )
  {
    return isEnabled() && ( namePassed || isAllowedPackage( pkgName ) );
  }

  private static boolean isAllowedPackage( String pn )
  {
    // An empty list means no restriction, so every package passes.
    return packageList.isEmpty() || packageList.contains( pn );
  }

  private static void setLastTimestamp( Long value )
  {
    lastTimestamp = value.longValue();
  }

  private static void setTracking( boolean tr )
  {
    // A zero extension gives the default 2000 ms window, or disarms when tr is false.
    int len = 0;

    setWatchWindow( tr, len );
  }

  private static void setWatchWindow( boolean tr, int millis )
  {
    final int minDeadline = 2000;

    // Example: at elapsed time 10000, setWatchWindow(true, 300000) gives 312000. A false tr gives
    // Long.MAX_VALUE, which keeps the thread asleep until it is interrupted.
    watchUntil = tr ? SystemClock.elapsedRealtime() + minDeadline + millis : Long.MAX_VALUE;
  }

  private static void setDeadline( long value )
  {
    deadline = value;
  }

  public static synchronized void refreshPackageList()
  {
    try
    {
      // The list is replaced before parsing, so if reading the setting throws, it stays empty and
      // every package is then allowed.
      packageList = new ArrayList();
      // Comma-separated setting; empty entries, such as the one in "a,,b", are dropped.
      String [] na = SettingsUpdater.getSettings().getString( AppSettings.detectOnlyTheseAppsFromAnotherUserHandle ).split( ",");

      for( String pn : na )
        if( !pn.isEmpty() )
          packageList.add( pn );
    }
    catch( Throwable th )
    {
      LogWorker.debug( "ForeignUserHandleApps", "On 'UpdatePackagesSuspecetedToBeFromAnotherUserHandle' " + th );
    }
  }

  private static void initParams()
  {
    try
    {
      // Runs once: lastEvent is set first, so a later failure in this block is not retried.
      if( lastEvent == null )
      {
        lastEvent = new UsageEvents.Event();

        usageStats = (UsageStatsManager) CyviFenApplication.instance.getSystemService( Context.USAGE_STATS_SERVICE );

        refreshPackageList();
      }
    }
    catch( Throwable th )
    {
      LogWorker.debug( "ForeignUserHandleApps", "On 'startParams' " + th );
    }
  }

  private static void waitForNextCheck()
  {
    try
    {
      final long param1 = 50;
      // Example: a watchUntil 1500 ms ahead gives a 1500 ms sleep, and a watchUntil already passed
      // gives 50 ms. Long.MAX_VALUE gives a sleep that in practice only an interrupt ends.
      long interval = Math.max( param1, getWatchUntil() - SystemClock.elapsedRealtime() );

      // Sleep until the watch time, but at least 50 ms.

      setDeadline( SystemClock.elapsedRealtime() + interval );
      // deadline is set just before this sleep so that checkForeignApp can tell whether it ends
      // after a newly armed window. An interrupt ends the sleep early through the caught
      // InterruptedException.
      Thread.sleep( interval );
    }
    catch( Throwable ex )
    {
    }

    try
    {
      // Clears any interrupt that arrived after the sleep, so it does not cut short the next
      // sleep.
      Thread.interrupted();
    }
    catch( Throwable th )
    {
    }
  }

  /**
   * Holds the latest activity resume or pause event; an eventType of -1 means none has been seen
   * yet.
   */
  public static class LastEventState
  {
    public int getEventType()
    {
      return eventType;
    }

    public void update( int et, long ts, final String pn )
    {
      eventType = et;
      timestamp = ts;
      packageName = pn;
    }

    private long getTimestamp()
    {
      return timestamp;
    }

    private int eventType;
    private long timestamp;
    private String packageName;

    {
      eventType = -1;
      timestamp = 0;
      packageName = "";
    }
  }

  // Reads the usage events since the last processed one. If the latest
  // activity event is a pause while the screen is on, checks whether the
  // package runs under another user and blocks it if so.
  private static synchronized void processEvents( final String pkg )
  {
    try
    {
      // Disarms first, and only the branches below re-arm. A return or a finished check therefore
      // leaves the thread asleep until checkForeignApp wakes it.
      setTracking( false );

      if( Utils.isNullOrEmpty( pkg ) || !isEnabled() )
        return;

      if( AppRegistry.isExcludedPackage( pkg ) )
        return;

      {
        {
          long endTime = System.currentTimeMillis();

          {
            // Starts at the later of class load time and the stored timestamp, so each call reads
            // mostly events it has not seen.
            UsageEvents usageEvents = usageStats.queryEvents( Math.max( startTime, getLastTimestamp() ), endTime );

            int k;
            for( k = 0; usageEvents.getNextEvent( lastEvent ); ++k )
            {
              // Types 1 and 2 are UsageEvents.Event.MOVE_TO_FOREGROUND and MOVE_TO_BACKGROUND;
              // other events are counted in k but not kept.
              if( lastEvent.getEventType() == 2 || lastEvent.getEventType() == 1 )
                eventState.update( lastEvent.getEventType(), lastEvent.getTimeStamp(), lastEvent.getPackageName() );
            }

            if( k > 0 )
            {
              // One millisecond earlier, so the next query includes the events that share the
              // newest timestamp, which are then read again.
              setLastTimestamp( lastEvent.getTimeStamp() - 1 );

              LastEventState ls = eventState;

              // Acts only when the newest resume or pause is a pause and the screen is on and
              // unlocked.
              if( ls.getEventType() == 2 && AppsDetector.isScreenOnAndUnlocked() )
              {
                long inter = endTime - ls.getTimestamp();
                final int minInterval = 500;
                // Example: a pause at 1000 and an endTime of 1400 give 400, and nothing happens;
                // an endTime of 1600 gives 600, and the check goes on.
                if( inter > minInterval )
                {
                  // If some other event came after the pause and the transparent screen is shown,
                  // the check is put off by a fresh 2000 ms window.
                  if( lastEvent.getTimeStamp() > ls.getTimestamp() && AppsDetector.popTransparentScreen( true ) )
                  {
                    setTracking( true );
                  }
                  else
                  {
                    // Both tests run before the branch so that both results can be logged; a
                    // socket match also renews the three-hour mark.
                    boolean socketsCreated = isExistUidsFromAnotherUser( pkg );
                    boolean wasForeign = SuspectedForeignPackages.getInstance().isRecentlyForeign( pkg );

                    // A hit from either test blocks the package. Otherwise the next check waits 5
                    // minutes plus 2 seconds, unless checkForeignApp re-arms the 2000 ms window
                    // sooner.
                    if( socketsCreated || wasForeign )
                    {
                      AccessibilityApi.performAction( 1, CyviFenApplication.ProtectionState.isInstallationFinished() );

                      AppsDetector.BlockDecision dec  = new AppsDetector.BlockDecision();

                      dec.reset( pkg );
                      dec.cause = "from_another_user";
                      dec.blockType = 0;

                      AppsDetector.popBlockScreen( dec );
                    }
                    else
                      setWatchWindow( true, 5 * 60 * 1000 );

                    LogWorker.debug( "ForeignUserHandleApps", "QueryUsageStats suspecting (socket uid exists=" + socketsCreated + ", existed=" + wasForeign + ")screen for dual messenger '" + pkg + "', gotNewEvent=" + k + " time from last event=" + ( endTime - ls.getTimestamp() ) );
                  }
                }
              }
            }
          }
        }
      }
    }
    catch( Throwable th )
    {
      LogWorker.debug( "ForeignUserHandleApps", "QueryUsageStats error " + th );
    }
  }

  public static synchronized void checkForeignApp( boolean param1, boolean param2, String lif )
  {
    try
    {
      // On the first call, this opens the usage service and loads the package list.
      initParams();

      // param2 lets a package outside the configured list be checked. lif is used only for that
      // list test; the thread checks the accessibility package.
      if( param1 && shouldCheck( param2, lif ) )
      {
        // Arms a window that ends 2000 ms from now.
        setTracking( true );

        if( checkerThread.isAlive() )
        {
          // Example: a thread sleeping until now+302000, with watchUntil now+2000, is interrupted
          // and then sleeps 2000 ms before checking. A sleep that already ends before watchUntil
          // is left alone.
          if( getDeadline() >= getWatchUntil() )
          {
            // Wake the sleeping checker thread so that it runs the check now.
            checkerThread.interrupt();
          }
        }
        else
          checkerThread.start();
      }
    }
    catch( Throwable th )
    {
      LogWorker.debug( "ForeignUserHandleApps", "On 'testForAppFromAnotherUserHandleIfNeeded' " + th );
    }
  }

  /**
   * Singleton map from package name to the time its foreign mark expires, persisted as JSON in
   * Preferences; the constructor loads the saved entries.
   */
  public static class SuspectedForeignPackages extends HashMap
  {
    private static SuspectedForeignPackages instance;
    /**
     * Three hours: 180 * 60 * 1000 = 10800000 ms.
     */
    int ttlMillis = 180 * 60 * 1000;
    String storageKey = "SaveForeignPackageStatus";

    private SuspectedForeignPackages()
    {
      super();
      this.load();
    }

    public static SuspectedForeignPackages getInstance()
    {
      if( instance == null )
        instance = new SuspectedForeignPackages();

      return instance;
    }


    boolean isRecentlyForeign( String pn )
    {
      long now = SystemClock.elapsedRealtime();

      // True when the package has an entry whose stored expiry is not below the current
      // SystemClock.elapsedRealtime() value.
      return containsKey( pn ) && !isExpired( now, (Long)get( pn ) );
    }

    boolean isExpired( long key, long timeout )
    {
      // True when the first argument, a current time, is past the second, an expiry.
      return key > timeout;
    }

    void load()
    {
      String str = Preferences.getString( storageKey, "" );

      if( !Utils.isNullOrEmpty( str ) )
      {
        // Gson reads the saved JSON into the wrapper, and the wrapper's map is copied into this
        // one.
        StoredPackageMap p = (StoredPackageMap)(new Gson().fromJson( str, ForeignUserApps.SuspectedForeignPackages.StoredPackageMap.class ));
        putAll( p.getMap() );
      }
    }

    void markForeign( String pn )
    {
      // The expiry is the reliable time plus ttlMillis; marking the same package again replaces
      // its old expiry.
      super.put( pn, ReliableTime.getReliableTime() + ttlMillis );

      pruneAndSave();
    }

    void pruneAndSave()
    {
      for( Iterator it = entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry)it.next();

        // Entries whose expiry is before the current reliable time are dropped before saving.
        if( isExpired( ReliableTime.getReliableTime(), (long) entry.getValue() ) )
          it.remove();
      }


      {
        StoredPackageMap p = new StoredPackageMap();

        // The map is saved wrapped in StoredPackageMap, the same type that load parses.
        p.setMap( this );

        Preferences.getInstance().putString( storageKey, (new Gson()).toJson( p ));
      }
    }


    class StoredPackageMap
    {
      private HashMap map;

      HashMap getMap()
      {
        return map;
      }

      void setMap( HashMap map )
      {
        this.map = map;
      }
    }
  }
}
