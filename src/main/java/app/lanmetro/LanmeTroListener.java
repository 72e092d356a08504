/*
 * Callback that receives a PerfSession through onLanmeTro.
 */
package app.lanmetro;

import com.google.firebase.perf.session.PerfSession;

public interface LanmeTroListener {
  void onLanmeTro(PerfSession lanmeTro);
}
