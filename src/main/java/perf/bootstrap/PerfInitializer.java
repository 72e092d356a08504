/*
 * Builds the start-up wiring for performance monitoring from an app object, an optional analytics
 * handle and an executor. It takes the application context, passes it to the config singleton,
 * sets up the application monitor singleton and registers a c7.f_2 with that monitor. The
 * app-start trace is registered only when analytics is supplied. Gauge collection starts last.
 */
package perf.bootstrap;

import android.content.Context;

import com.google.firebase.o_2;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

public class PerfInitializer {

  public PerfInitializer(
      com.google.firebase.f_2 firebaseApp, o_2 analytics, Executor executor) {
    final Context appContext = firebaseApp.k();

    com.google.firebase.perf.config.a_2.g().O(appContext);

    com.google.firebase.perf.application.a_2 applicationMonitor =
        com.google.firebase.perf.application.a_2.b();
    applicationMonitor.i(appContext);

    applicationMonitor.j(new c7.f_2());

    // With null analytics, no app-start trace is registered or scheduled.
    if (analytics != null) {
      AppStartTrace appStartTrace = AppStartTrace.q();
      appStartTrace.B(appContext);
      // The trace's runnable runs on the supplied executor, not on the calling thread.
      executor.execute(new AppStartTrace.c_2(appStartTrace));
    }
    // This will enable gauge collection
    SessionManager.getInstance().initializeGaugeCollection();
  }
}
