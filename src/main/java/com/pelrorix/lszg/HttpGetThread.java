/*
 * Runs one HTTP GET on its own thread and reports the result to a Handler as a Message. run opens
 * the connection and, on status 200, reads the body through isToString. It then posts the body as
 * msg.obj under the what code chosen at construction. Any other status, or any exception, posts an
 * empty ERROR message instead.
 */
package com.pelrorix.lszg;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetThread extends Thread{
    public static final int SUCCESS=200;
    public static final int ERROR=404;

    private Handler handler;
    private String httpUrl;
    /**
     * The what code for a successful result; the two-argument constructor sets it to SUCCESS
     * (200).
     */
    private int mWhat;
    public HttpGetThread(Handler handler, String httpUrl) {
       this.handler=handler;
        this.httpUrl=httpUrl;
        this.mWhat = SUCCESS;
    }

    public HttpGetThread(Handler handler, String httpUrl,int what) {
        this.handler=handler;
        this.httpUrl=httpUrl;
        this.mWhat = what;
    }
    /**
     * Reads the stream as UTF-8 line by line and ends every line with CRLF, so a body "a\nb" comes
     * back as "a\r\nb\r\n"; an IOException yields an empty string.
     */
    public String isToString(InputStream is){

            BufferedReader reader = null;
            try
            {


                reader = new BufferedReader(new InputStreamReader(is,"utf-8"));

                String line = null;
                String backData = "";
                while ((line = reader.readLine()) != null)
                {
                    backData += line + "\r\n";
                }
                return backData;
            } catch (IOException e) {
                e.printStackTrace();

            }

            return "";
        }

    @Override
    public void run() {
            HttpURLConnection conn = null;
            try {
                URL url=new URL(httpUrl);
                conn= (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    String result = isToString(conn.getInputStream());
                    Log.d("GameARPG", "WTF__BI__result============="+result);
                    handler.obtainMessage(mWhat, result).sendToTarget();
                } else {
                    // ERROR (404) is sent with no obj, so a handler that reads msg.obj gets null
                    // here.
                    handler.sendEmptyMessage(ERROR);
                }
            }catch (Exception e){
                e.printStackTrace();
                handler.sendEmptyMessage(ERROR);
            } finally {
                // Runs on the success, error-status and exception paths alike, so the connection
                // is released in all three.
                if (conn != null) conn.disconnect();
            }
            super.run();
    }
}
