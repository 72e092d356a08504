/*
 * Runs file downloads on background threads, one per URL at a time. startDownload registers a
 * DownloadRequest in the shared static map keyed by URL, then starts the request's DownloadThread.
 * That thread waits up to five minutes for a network connection, copies the URL's stream into the
 * local file, reports the outcome through the request's DownloadProcess config, and then removes
 * its URL from the map. A later registration drops entries older than five minutes and interrupts
 * their threads, so a new request for that URL can take the slot. A DownloadRequest creates its
 * thread when it is built, before it is passed to startDownload.
 */
package app.server;

import android.os.SystemClock;

import app.log2.LogWorker;
import com.cyvifen.android.network.ConnectionManager;
import cyvifen.install.DownloadManager.DownloadProcess;
import cyvifen.install.MarketNotifier;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public  abstract class DownloadManager2 {
    // url -> active download request
    private static final HashMap activeDownloads = new HashMap();


    /**
     * Returns true when the request was added, and false when its URL is already active or
     * anything threw. Before the duplicate check it clears the whole map once it holds more than
     * 100 entries, without interrupting those threads. It then removes and interrupts every entry
     * whose startTime is more than 300000 ms (5 * 60 * 1000) old. Example: an entry started 6
     * minutes ago is removed, so a new request for its URL is accepted.
     */
    private static  boolean registerDownload(DownloadRequest thread){
        try{
            if (activeDownloads.size() > 100) {
                activeDownloads.clear();
            }
            long now = System.currentTimeMillis();
            // Removal goes through the iterator so the map can be pruned while it is being walked.
            for (Iterator<Map.Entry<String, DownloadRequest>> it = activeDownloads.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DownloadRequest> entry = it.next();
                DownloadRequest t = entry.getValue();
                if (now - t.startTime > 5 * 60 * 1000) {
                    it.remove();
                    t.cancel();
                }
            }
            // A second request for a URL that is still registered is refused; startDownload turns
            // the false into an error report.
            if (activeDownloads.containsKey(thread.url)){
                return false;
            }
            activeDownloads.put(thread.url, thread);
        }
        catch (Exception e) {
            // On any failure the map is emptied, so the next registration starts from an empty
            // map.
            if (activeDownloads != null) {
                activeDownloads.clear();
            }
            return false;
        }
        return  true;
    }

    /**
     * Called by the download thread after its result has been reported. It frees the URL for a new
     * download and interrupts the thread; any exception is swallowed.
     */
    private static  void unregisterDownload(DownloadRequest thread){
        try{
            activeDownloads.remove(thread.url);
            thread.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on the class, so the check and the registration happen as one step per caller.
     * Any failure, including a refused duplicate URL, goes to the request's config through
     * setError2 with code 1 instead of being thrown.
     */
    public synchronized static void startDownload(DownloadRequest request){
        try{
            if (!registerDownload(request)){
                throw new Exception("AddToCurrentProcesses return false");
            }

            request.start();
        }
        catch (Throwable f){
            request.config.setError2( f, 1);
        }
    }


    /**
     * Base that only carries a label and a value for subclasses; it has no run behaviour of its
     * own.
     */
    public static abstract class LabeledRunnable implements Runnable{
        protected String label;
        protected String value;

        public LabeledRunnable(String label, String value){
            this.label = label;
            this.value = value;
        }
    }

   /**
    * Worker thread owned by one DownloadRequest. state starts at READY, becomes START once both
    * file streams are open, and ends at one of the FINISH_* values set by performDownload.
    */
   public static class DownloadThread extends  Thread implements DownloadTask {
       DownloadTask.DownloadState state;
       /**
        * Set by stop() and checked before each read, so a stop takes effect once the current read
        * returns.
        */
       private boolean stopRequested = false;
       private int downloadedBytes;
       private Throwable error;
       DownloadRequest request;

       DownloadThread( DownloadRequest request) {
           super();
           state = DownloadState.READY;
           this.request = request;
       }



       /**
        * Keeps the error for getError and forwards it to the config. In this class code 0 marks a
        * transfer failure and code 1 marks a network or run failure.
        */
       private void reportError(Throwable throwable, int code){
           error = throwable;
           request.config.setError2(throwable, code);
       }

       public boolean isStarted(){
           return state == DownloadState.START;
       }

       /**
        * Total size is not tracked, so this returns 0; getProgress likewise returns 0.
        */
       public int getTotalBytes(){
           return 0;
       }
       public int getDownloadedBytes(){
           return downloadedBytes;
       }

       public double getProgress(){
           return 0;
       }

       public boolean isReady(){
           return state == DownloadState.READY;
       }

       public void stop(){
           stopRequested = true;
       }

       public Throwable getError(){
           return error;
       }

       /**
        * Streams the URL into localPath and returns the final state. A UrlUtils connection is
        * opened first, but the bytes are read through url.openStream(), which opens its own
        * connection. Stopping gives FINISH_STOPPED. Any throwable is reported with code 0 and
        * gives FINISH_ERR. The config's controlThread gets onTransferEnded both after the loop and
        * in the error path.
        */
       DownloadState performDownload(){
           String urlOnServer =request.url;
           String localPath = request.localPath;
           long threadId = Thread.currentThread().getId();
           InputStream input = null;
           FileOutputStream output = null;
           try {
               LogWorker.logImportant("DoDownload", "downloading in thread=" + threadId + ", urlOnServer=" + urlOnServer + ", to localPath=" + localPath);
               URL url = new URL(urlOnServer);
               UrlUtils urlConn = new UrlUtils(url, false);
               urlConn.connect();
               input = new BufferedInputStream(url.openStream());
               output = new FileOutputStream(localPath);
               byte data[] = new byte[16 * 1024];
               downloadedBytes = 0;
               int count;
               // START is set only after both streams open, so an exception before this point
               // leaves state at READY; the finally blocks turn READY or START into FINISH_ERR.
               state = DownloadState.START;
               while (!stopRequested) {
                   // read returns -1 at end of stream. downloadedBytes grows by each chunk of up
                   // to 16 KB, and other threads can read it through getDownloadedBytes.
                   if ((count = input.read(data)) == -1) {

                       break;
                   }

                   downloadedBytes += count;
                   output.write(data, 0, count);
               }

               request.config.controlThread.onTransferEnded();
               if (stopRequested){
                   // The outer finally still runs after this return and closes the streams.
                   return state = DownloadState.FINISH_STOPPED;
               }

               state  = DownloadState.FINISH_SUCC;
               LogWorker.logImportant("DoDownload", "DownloadFromServer (" + urlOnServer +") success: downloaded in thread: " + threadId + ", total bytes: " + downloadedBytes);
           } catch (Throwable throwable) {
               //failure.
               try {
                   request.config.controlThread.onTransferEnded();
                   reportError(throwable, 0);
                   state  = DownloadState.FINISH_ERR;
                   LogWorker.logNormal("DoDownload", "DownloadFromServer get Error: " + throwable);
               }
               finally {
                   // Closing happens here and again in the outer finally; any throwable from
                   // either attempt is swallowed.
                   try{
                       if (state == DownloadState.START || state == DownloadState.READY) {
                           state = DownloadState.FINISH_ERR;
                       }

                       if (output != null){
                           output.flush();
                           output.close();
                       }
                       if (input != null){
                           input.close();
                       }
                   }
                   catch (Throwable g){

                   }
               }
           } finally {
               // Runs on every exit, including the early FINISH_STOPPED return; exceptions from
               // flushing or closing are ignored.
               try{
                   if (state == DownloadState.START || state == DownloadState.READY) {
                       state = DownloadState.FINISH_ERR;
                   }

                   output.flush();
                   output.close();
                   input.close();
               }
               catch (Throwable g){

               }
           }

           return state;
       }

       /**
        * Polls ConnectionManager every 5 s for up to 300000 ms of elapsed realtime. If it is still
        * offline after that, the run reports error code 1; with no network the loop sleeps about
        * 60 times before giving up. An interrupt during the wait returns without any report. The
        * method is synchronized on this thread object.
        */
       synchronized public void run() {
           DownloadState result;
           try{
               long threadId = Thread.currentThread().getId();
               long startTime = SystemClock.elapsedRealtime();
               while (SystemClock.elapsedRealtime() - startTime < 5 * 60 * 1000 && !ConnectionManager.isConnected()){
                   LogWorker.debug("DoDownload", "run -  no network");
                   try{
                       sleep(5 * 1000); // 5 seconds
                   }
                   catch (InterruptedException e) {
                       LogWorker.logImportant("DoDownload", "was interrupted, thread num " + threadId);
                       return;
                   }
               }

               if (!ConnectionManager.isConnected()){
                   reportError(new Exception("Network is not connected"), 1);
                   return;
               }

               result = performDownload();

               // onDownloadFinished is called for every result, before the status is set.
               request.config.controlThread.onDownloadFinished();
               // The default branch covers FINISH_ERR. On success the onComplete callback runs on
               // this thread before isReported is set; this method sets no success status.
               switch (result){
                   default:
                       request.config.setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_ERROR);
                       break;
                   case FINISH_STOPPED:
                       request.config.setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_STOPPED);
                       break;
                   case FINISH_SUCC:
                       if (request.onComplete != null){
                           LogWorker.logImportant("DoDownload", "starting callback runnable");
                           request.onComplete.run();
                       }
                       request.config.isReported = true;
                       break;
               }
               // Reached only when the run gets past the network wait. The early returns above
               // leave the URL registered until registerDownload ages it out.
               DownloadManager2.unregisterDownload(request);
           }
           catch (Exception e){
              // Exceptions from the callback or the status calls land here and also skip
              // unregistration.
              reportError(e, 1);
           }
       }


   }


    /**
     * Holds one download's URL, target path, completion callback and DownloadProcess config, plus
     * its start time used for age-based eviction. The constructor reads all values from the config
     * and creates the DownloadThread, so each request owns one thread, and a Java thread can be
     * started only once.
     */
    public static class DownloadRequest{
        long startTime = 0;
        String url;
        String localPath;
        DownloadThread task = null;
        Runnable onComplete = null;
        DownloadProcess config;

        public DownloadRequest(DownloadProcess conf){
            config = conf;
            this.init(config.getUrl(), config.getLocalPath(), config.getCallback());
        }

        public DownloadThread getTask(){
            return task;
        }

        void init(String url, String localPath, Runnable runnable){
            this.url = url;
            this.localPath = localPath;
            this.onComplete = runnable;
            // Wall-clock millis, matching the System.currentTimeMillis comparison in
            // registerDownload.
            this.startTime = System.currentTimeMillis();
            this.task = new DownloadThread(this);
        }

        void start(){
            // DOWNLOAD_START is reported before the thread starts, so it comes before any status
            // the thread sets.
            config.setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_START);
            task.start();
        }

        /**
         * An interrupt ends the sleep in run's network wait. It does not set stopRequested, so the
         * copy loop does not see it.
         */
        void cancel(){
            try {
                task.interrupt();
            } catch (Exception e) {
            }
        }
    }

}
