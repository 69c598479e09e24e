/*
 * Appends tag-prefixed text lines, grouped by a timestamped session header, to a log file through
 * a buffered writer. Every step is gated on mIsEnableLogs, which is false here, so construction,
 * appends and cleanUp do nothing. When the flag is on, the constructor opens the file for
 * appending and writes the header, and appendToFile adds lines. cleanUp closes the writers, which
 * flushes the buffered lines.
 */
package com.ralvelor.britetix.music.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private File mFile = null;
    private FileWriter mFileWriter = null;
    private BufferedWriter mBufferedWriter = null;
    private boolean mIsEnableLogs = false;
    
    public FileLogger(String filePath) {
        if(mIsEnableLogs) {
            mFile = new File(filePath);
            try {
                if (!mFile.exists()) 
                {
                    mFile.createNewFile();
                }
                // Append mode keeps the lines of earlier sessions, and each new session starts
                // after its header line.
                mFileWriter = new FileWriter(mFile, true);
                mBufferedWriter = new BufferedWriter(mFileWriter);
                writeToFile("--------------------------- New Session: " + getCurTimeDate() + " ------------------------");
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Synchronized so that lines from different threads go out whole; a null tag or message is
     * dropped without notice.
     */
    public synchronized void appendToFile(String tag, String message) {
        
        if (tag != null && message != null && mIsEnableLogs) {
            writeToFile(tag + ": " + message);
        }
    }

    private  void writeToFile(String data) {

        if (mIsEnableLogs && null != mBufferedWriter && null != data) {
            try {
                // Lines stay in the buffer until it fills or cleanUp closes it, so lines written
                // shortly before a crash may never reach the file.
                mBufferedWriter.write(data + "\r\n");
                   
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void cleanUp() {
        try {
            if (mIsEnableLogs) {
                if (null != mBufferedWriter) {
                    // Closing the BufferedWriter also closes the FileWriter it wraps, so the
                    // second close has nothing left to do.
                    mBufferedWriter.close();
                }
                mBufferedWriter = null;

                if (null != mFileWriter) {
                    mFileWriter.close();
                }
                mFileWriter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String getCurTimeDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
        Date dt = new Date();
        return sdf.format(dt); // formats to 09/23/2009 13:53:28.238
    }
    
    public static String getLogFilePath(){
    	// The file sits at the root of external storage, not in app-private storage.
    	return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "music_bt_logs.txt";
    }
}
