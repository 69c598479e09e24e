/*
 * Streams the body of one HTTP GET response into a file off the main thread and tracks it through
 * a Download object. That object is kept in the activity's downloads map under the target path.
 * The constructor registers the Download, doInBackground fills in its total or marks it failed,
 * and onProgressUpdate copies byte counts into it on the main thread. onPostExecute marks it
 * successful, so a screen that polls the map sees a download end as SUCCESSFUL or FAILED. A
 * subclass can override onPostExecute and act before calling super, which is when the status
 * changes.
 */
package com.ralvelor.britetix.music.util;

import android.os.AsyncTask;
import android.util.Log;

import com.ralvelor.britetix.music.activities.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Downloader extends AsyncTask<Void, Long, Boolean> {

    private final static String TAG = "Downloader";
    /**
     * When false, the known-length loop publishes no progress; dontPublishProgress sets it and
     * must be called before the task runs.
     */
    private boolean publishProgress = true;
    private long totalSize;
    private Download download;

    private String url, path;

    private MainActivity activity;

    public Downloader(String url, String path, MainActivity activity) {
        this.url = url;
        this.path = path;
        this.download = new Download(path);
        this.activity = activity;
        // The Download is in the map as soon as the task is constructed, before it is started.
        activity.getDownloads().put(path,this.download);
        Log.d(TAG, "downloads: " + activity.getDownloads().get(path));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpClient client = null;
        try {
            Log.d(TAG, "Getting: " + url);
            Log.d(TAG, "Saving to: " + this.path);

            HttpParams httpParameters = new BasicHttpParams();
            // Only connection setup is bounded to 10 seconds; no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            client = new DefaultHttpClient(httpParameters);
            HttpGet request = new HttpGet(this.url);

            HttpResponse response = client.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode != 200) {
                this.download.setStatus(Download.STATUS.FAILED);
                Log.e(TAG, "Got HTTP code: " + responseCode);
                // Any status other than 200, 206 included, counts as failure and ends in the
                // IOException catch below.
                throw new IOException();
            }

            InputStream in = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(in);

            // getContentLength() is negative when the server sends no length, and that case
            // selects the read-to-end loop below.
            totalSize = response.getEntity().getContentLength();
            this.download.setTotal(totalSize);

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(this.path)));
            int l = -1;
            long total = 0;
            byte[] buffer = new byte[2048];

            if (totalSize < 0) {
                while ((l = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, l);
                    total += l;
                    publishProgress(total);
                }
            } else {
                // Each read asks for no more than the bytes still due. With totalSize 5000 and
                // reads that fill their request, the chunks are 2038, 2038 and 924, and the loop
                // stops at zero even if the stream holds more.
                long len = totalSize;
                while (len > 0) {
                    l = bis.read(buffer, 0, (int) Math.min(2038, len));
                    if (l == -1) {
                        break;
                    }
                    bos.write(buffer, 0, l);
                    total += l;
                    len -= l;
                    // The flag is checked only in this loop; the unknown-length loop above
                    // publishes after every chunk.
                    if(this.publishProgress){
                        publishProgress(total);
                    }
                }
            }

            bis.close();
            in.close();
            bos.close();

            client.getConnectionManager().closeExpiredConnections();
            client.getConnectionManager().closeIdleConnections(500, TimeUnit.MILLISECONDS);

            // A stream that ended before its declared length leaves the file cut short.
            if (totalSize >= 0 && total < totalSize) {
                throw new IOException("Got " + total + " of " + totalSize + " bytes");
            }

            Log.i(TAG, "DONE! " + this.path);

            // SUCCESSFUL is set in onPostExecute, after whatever a subclass does there first.
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The client's connection is closed on every path, a failed one too.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // A failed connection, timeout or broken stream ends here too: the download is over.
        this.download.setStatus(Download.STATUS.FAILED);
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Runs on the main thread in publish order; values[0] is the running byte total, not the
        // size of one chunk.
        this.download.setProgress(values[0]);
        this.activity.getDownloads().put(this.path, this.download);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // Only a true result changes the status here, because on failure doInBackground has
            // already set FAILED.
            this.download.setStatus(Download.STATUS.SUCCESSFUL);
        }
        this.activity.getDownloads().put(this.path, this.download);
        Log.d(TAG, "onPostExecute: " + download);
    }

    /**
     * Keeps Downloader from publishing progress in the UI.
     */
    public void dontPublishProgress() {
        this.publishProgress = false;
    }
}
