package certificate;

import android.content.pm.Signature;
import android.os.SystemClock;

import app.settings.SettingsUpdater;

import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import app.server.ServerApi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Tracks certificate state in two inter-process flags, a preference and the static certInstalled
 * field.
 */
public abstract class CertificateUtility {
	/**
	 * Null until the first check in this process has run; it is then set to that check's result.
	 */
	public static Boolean certInstalled = null;
	private static InterProcessSettings installedPreference;
	private static InterProcessSettings installedAndUpdatedPreference;

	/**
	 * Picks a host under a random number from 0 to 9999, waits, then probes it up to five times at
	 * one-second intervals.
	 */
	public static synchronized void startCertificateCheck(){
		new Thread("check cert1")
		{
			@Override
			public synchronized void run() {
				try{
					Random r = new Random();
					int num = r.nextInt(10000);
					URL url = new URL("https://" + num + ".cert.vendor.example");
					long t = SystemClock.elapsedRealtime();
					// wait for up to five minutes
					while (SystemClock.elapsedRealtime() - t < 300000 && !ConnectionManager.onDisconnected()){
						SystemClock.sleep(1000);
					}
					for (int i = 0; i < 5; i++){
						Boolean r1 = ServerApi.getInstance().probeUrl(url);
						// A null probe result is treated as no answer and retried; the first
						// non-null result is stored.
						if (r1 != null){
							setCertificateInstalled(r1, true);
							return;
						}
						SystemClock.sleep(1000);
					}
				}
				catch (Throwable u){//error in runnable
				}
			}
		}.start();

	}

	/**
	 * The delay is in milliseconds and is spent on the new thread, not on the caller.
	 */
	public static synchronized void checkReallyInstalledAfterDelay(final long delay, final boolean updateDbAndPreferences){
		new Thread("is cert really installed")
		{
			@Override
			public synchronized void run() {
				SystemClock.sleep(delay);
				isCertificateReallyInstalled(updateDbAndPreferences);
			}
		}.start();
	}

	/**
	 * Produces two uppercase hex digits per byte; for example, byte -1 gives "ffffffff", which is
	 * cut to "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		try{
			for (byte b : bytes) {
				String hex = Integer.toHexString(b);
				int l = hex.length();
				// Pads a single digit, so 10 becomes "0A".
				if (l == 1) hex = "0" + hex;
				if (l > 2) hex = hex.substring(l - 2, l);
				sb.append(hex.toUpperCase());
			}
		}
		catch (Throwable u){
		}
		return sb.toString();
	}

	/**
	 *
	 * @param dest file to store the certificate in
	 * @return true if successful
	 */
	public static boolean writeCertificateToFile(File dest) {
		try {
			FileOutputStream fos = new FileOutputStream(dest);
			return copyCertificateTo(fos);
		} catch (FileNotFoundException e) {
		}
		return false;
	}

	/**
	 *
	 * @param fos output stream. will be closed on success or failure
	 * @return true if anything was copied. will not be successful if the file was empty
	 */
	public static boolean copyCertificateTo(FileOutputStream fos) {
		InputStream zipFile = null;
		boolean r = false;
		try {
			zipFile = openCertificateStream();
			byte[] buffer = new byte[0x40000];
			int read;
			while ((read = zipFile.read(buffer)) > 0) {
				r = true;
				fos.write(buffer, 0, read);
			}
			fos.flush();
		} catch (Throwable e) {
		}
		Utils.closeQuietly(fos);
		Utils.closeQuietly(zipFile);
		return r;
	}

	public static byte[] readCertificateBytes(){
		// Holds up to 10000 bytes; each read starts again at index 0, and unused bytes remain
		// zero.
		byte[] ret = new byte[10000];
		try {
			InputStream is = openCertificateStream();
			while (is.read(ret) > 0){
			}
			Utils.closeQuietly(is);
		}
		catch(Exception e){
		}
		return ret;
	}

    public static File getCertificateFile(){
        return CertInstallation.certFile;
    }

	private static InputStream openCertificateStream() throws IOException {
		return CyviFenApplication.instance.getAssets().open("cert/CyviFen Certificate.crt");
	}

	public static String getSignatureSha1(Signature arg) {
		String r = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(arg.toByteArray());
			byte[] digest = md.digest();
			r = bytesToHex(digest);
		} catch (Throwable u) {
		}
		return r;
	}

	private static InterProcessSettings getInstalledPreference(){
		if (installedPreference == null) installedPreference = new InterProcessSettings("CyviFenCertInstalled", false);
		return installedPreference;
	}

	private static InterProcessSettings getInstalledAndUpdatedPreference(){
		if (installedAndUpdatedPreference == null) installedAndUpdatedPreference = new InterProcessSettings("CyviFenCertInstalledAndUpdated", false);
		return installedAndUpdatedPreference;
	}

	/**
	 * Returns null if the bundled certificate cannot be read or parsed.
	 */
	private static Date getCertificateExpiry(){
		try {
			InputStream targetStream = new ByteArrayInputStream(readCertificateBytes());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(targetStream);
			Date expiry = cert.getNotAfter();
			return expiry;
		}
		catch (Exception u){
		}
		return null;
	}

	/**
	 * Returns true when the preference has never been written.
	 */
	public static boolean isTrustManagerBugSuspected(){
		return Preferences.getBoolean("ThisDeviceIsSuspectedAboutTrustManagersBug", true);
	}

	/**
	 * Checks if the certificate is installed
	 * @return true if installed. false if not installed. null if a trust manager bug is suspected and the state can not be known
	 */
	public static synchronized Boolean isCertificateReallyInstalled(boolean updateDbAndPreferences) {
		boolean r = false;
		try {
			TrustManagerFactory tmf = TrustManagerFactory. // any CA
					getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore loads the system default trust store.
			tmf.init((KeyStore) null);

			X509Certificate[] xcs = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
			for (X509Certificate xc : xcs) {
				String s = "S:" + xc.getSubjectDN().getName() + "\n" + "I:" + xc.getIssuerDN().getName();
				s = s.toLowerCase();
				if (s.contains("cyvifen") && xc.getNotAfter().equals(getCertificateExpiry())) {
					LogWorker.d("CertificateUtility", "isCertificateReallyInstalled - InstalledAndUpdated");
					r = true;
					break;
				}
			}
		}
		catch (Throwable u){
			// When listing issuers fails, r is still false, so the stored state is written as not
			// installed.
			try {
				// An earlier positive result in this process clears the suspicion flag.
				if (certInstalled != null && certInstalled) setTrustManagerBugSuspected(false);
				// Suspicion only applies once certInstalled has been set by an earlier call.
				boolean suspected = certInstalled != null && isTrustManagerBugSuspected();
				certInstalled = r;
				if (!suspected || !updateDbAndPreferences) setCertificateInstalled(r, true);
				if (suspected) return null;
			}
			catch (Throwable ii){}
			return false;
		}
		try {
			// A result that differs from the previous one clears the suspicion flag.
			if (certInstalled != null && (certInstalled != r)) setTrustManagerBugSuspected(false);
			boolean suspected = certInstalled != null && isTrustManagerBugSuspected();
			certInstalled = r;
			// A positive result is always stored, even when a bug is suspected.
			if (!suspected || !updateDbAndPreferences || r) setCertificateInstalled(r, true);
			// Under suspicion, null reports that the state is unknown.
			if (suspected) return null;
			return certInstalled;
		}
		catch (Throwable u){}
		return r;
	}

	/**
	 *
	 * @param assumeTrueWhenUnknown value returned when the state of the certificate can not be known
	 * @return true if installed. false if not installed. assumeTrueWhenUnknown if the state can not be known
	 */
	public static synchronized boolean isCertificateInstalled(boolean updateDbAndPreferences, boolean assumeTrueWhenUnknown) {
		Boolean bResult = isCertificateReallyInstalled(updateDbAndPreferences);
		if (bResult == null) return assumeTrueWhenUnknown;
		return bResult.booleanValue();
	}

	public static boolean isInstalledFlagSet(){
		return SettingsUpdater.isFlagSet(getInstalledPreference());
	}

	public static boolean isInstalledAndUpdatedFlagSet(){
		return SettingsUpdater.isFlagSet(getInstalledAndUpdatedPreference());
	}

	private static synchronized void setInstalledFlag(boolean installed){
		getInstalledPreference().setBooleanValue(installed);
	}

	/**
	 * The installed flag is only ever set to true here; false leaves it unchanged.
	 */
	public static void setCertificateInstalled(boolean installed, boolean updateDbAndPreferences){
		try{
			getInstalledAndUpdatedPreference().setBooleanValue(installed);
			// Once set, this flag stays true even after the certificate is later reported missing.
			if (installed) setInstalledFlag(true);
			if (updateDbAndPreferences) Preferences.getInstance().putBoolean("CyviFenCertInstalledAndUpdated", installed);
		}
		catch (Exception e){
		}
	}

	public static void setTrustManagerBugSuspected(boolean isSuspected){
		Preferences.getInstance().putBoolean("ThisDeviceIsSuspectedAboutTrustManagersBug", isSuspected);
	}

}
