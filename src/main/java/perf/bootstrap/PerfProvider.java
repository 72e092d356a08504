/*
 * Implements the ja.a_2 provider interface to build a c7.e_2 from seven injected providers. Each
 * field holds a provider, and get() resolves all seven on every call, casts each to its expected
 * type and passes them to createPerformance. create is a static alias for the constructor.
 * createPerformance lets callers that already hold the resolved objects skip the providers.
 */
package perf.bootstrap;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

/**
 * Provider that creates the performance monitoring instance from its injected dependencies.
 */
public final class PerfProvider implements ja.a_2 {

  /**
   * Every field is a provider, so the real dependency is fetched only when get() runs, not when
   * this object is constructed.
   */
  private final ja.a_2 firebaseApp;
  private final ja.a_2 transportFactory;
  private final ja.a_2 installations;
  private final ja.a_2 logTransportFactory;
  private final ja.a_2 remoteConfigManager;
  private final ja.a_2 perfConfig;
  private final ja.a_2 sessionManager;

  public PerfProvider(
      ja.a_2 firebaseApp,
      ja.a_2 transportFactory,
      ja.a_2 installations,
      ja.a_2 logTransportFactory,
      ja.a_2 remoteConfigManager,
      ja.a_2 perfConfig,
      ja.a_2 sessionManager) {
    this.firebaseApp = firebaseApp;
    this.transportFactory = transportFactory;
    this.installations = installations;
    this.logTransportFactory = logTransportFactory;
    this.remoteConfigManager = remoteConfigManager;
    this.perfConfig = perfConfig;
    this.sessionManager = sessionManager;
  }

  /**
   * Each call resolves the providers again and builds a new c7.e_2. A provider that yields an
   * object of the wrong type fails here with a ClassCastException.
   */
  @Override
  public c7.e_2 get() {
    return createPerformance(
        (com.google.firebase.f_2) firebaseApp.get(),
        (u6.b_2) transportFactory.get(),
        (v6.f_2) installations.get(),
        (u6.b_2) logTransportFactory.get(),
        (RemoteConfigManager) remoteConfigManager.get(),
        (com.google.firebase.perf.config.a_2) perfConfig.get(),
        (SessionManager) sessionManager.get());
  }

  /**
   * Takes the providers in the same order as the constructor and forwards them unchanged.
   */
  public static PerfProvider create(
      ja.a_2 firebaseApp,
      ja.a_2 transportFactory,
      ja.a_2 installations,
      ja.a_2 logTransportFactory,
      ja.a_2 remoteConfigManager,
      ja.a_2 perfConfig,
      ja.a_2 sessionManager) {
        return new PerfProvider(firebaseApp, 
                                transportFactory, 
                                installations, 
                                logTransportFactory, 
                                remoteConfigManager,
                                perfConfig,
                                sessionManager);
  }

  public static c7.e_2 createPerformance(
      com.google.firebase.f_2 firebaseApp,
      u6.b_2 transportFactory,
      v6.f_2 installations,
      u6.b_2 perfTransportFactory,
      RemoteConfigManager remoteConfigManager,
      com.google.firebase.perf.config.a_2 perfConfig,
      SessionManager sessionManager) {
        // The arguments are positional and forwarded in declaration order. The fourth parameter
        // receives what get() resolves from logTransportFactory.
        return new c7.e_2(
                firebaseApp,
                transportFactory,
                installations,
                perfTransportFactory,
                remoteConfigManager,
                perfConfig,
                sessionManager
        );
  }
}
