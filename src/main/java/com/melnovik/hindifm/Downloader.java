/*
 * Copies everything a URL returns into a file stream that the caller supplies, with buffering on
 * both sides and a log of the elapsed time. Any IOException is logged and swallowed, so the caller
 * gets no signal that the download failed.
 */
package com.melnovik.hindifm;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
	
	public static void DownloadFromUrl(String toDownload, FileOutputStream fos) {
	    try {
	        URL url = new URL(toDownload);

	        long startTime = System.currentTimeMillis();
	        
	        Log.d("JSON Downloader", "download beginning from URL :" + url);           
	        
	        URLConnection ucon = url.openConnection();
	        Log.i("JSON Downloader","Opened Connection");
	        InputStream is = ucon.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        Log.i("JSON Downloader","Got InputStream and BufferedInputStream");
	        BufferedOutputStream bos = new BufferedOutputStream(fos);
	        Log.i("JSON Downloader","Got FileOutputStream and BufferedOutputStream");
	        byte[] data = new byte[1024];
	        int current = 0;

	        // read returns -1 only at end of stream. Writing just `current` bytes keeps a short
	        // final chunk from also writing stale bytes left in the buffer.
	        while ((current = bis.read(data)) != -1)
	            bos.write(data, 0, current);

	        // Closing the buffered output also closes fos, so the caller cannot write to it
	        // afterwards.
	        bos.flush();
	        bos.close();
	        bis.close();

	        Log.d("JSON Downloader", "download ready in " + (System.currentTimeMillis() - startTime) + " milisec");
	    } catch (IOException e) {
	        Log.d("JSON Downloader", "Download Error: " + e);
	    }
	}
}
