/*
 * Finds the device's IPv4 address by downloading a web page and taking the first dotted quad in
 * its text. fetchIp answers at once from the cached ip field when it is set. Otherwise it starts
 * an IpFetchTask: its background step fetches and parses, and its result step, on the main thread,
 * reports through the callback and caches a non-empty answer. Calls made before the first success
 * each start their own task.
 */
package com.webank.mbank.web.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  获取设备的IP地址
 **/
public class IpAddressFetcher {
    private String ip;

    public void fetchIp(IpCallback callback) {
        // A cached hit calls onSuccess synchronously on the caller's thread, unlike the task path.
        if(!TextUtils.isEmpty(ip)){
            callback.onSuccess(ip);
        }else{
            IpFetchTask ipFetchTask = new IpFetchTask(callback);
            ipFetchTask.execute();
        }
    }

    public interface IpCallback {
        void onSuccess(String ip);
        void onError(int code, String message);
    }

    private class IpFetchTask extends AsyncTask<Void, Integer, String> {
        private IpCallback callback;

        public IpFetchTask(IpCallback callback) {
            this.callback = callback;
        }

        /**
         * Reads the whole body as UTF-8, line by line, ending each line with a newline, and always
         * closes the stream; null input or a read error gives an empty string.
         */
        private String readStream(InputStream inStream) {
            if (inStream == null) {
                return "";
            }
            try {
                BufferedReader bis = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
                String line = null;
                StringBuilder builder = new StringBuilder();
                while ((line = bis.readLine()) != null) {
                    builder.append(line + "\n");
                }
                return builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        private InputStream openConnection2(String url) {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL mURL = new URL(url);
                urlConnection = (HttpURLConnection) mURL.openConnection();
                // Only HTTP 200 returns a stream; any other code, a bad URL or an I/O error gives
                // null. The finally block disconnects only when no stream is handed back, so a
                // returned stream stays open until readStream closes it.
                int request_code = urlConnection.getResponseCode();
                if (200 == request_code) {
                    urlConnection.connect();
                    inputStream = urlConnection.getInputStream();
                    return inputStream;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null && inputStream == null)
                    urlConnection.disconnect();
            }
            return null;
        }

        protected String fetchIpAddress(Void... voids) {
            InputStream inStream = openConnection2("http://ip.qq.com/");
            String result = readStream(inStream);
            Pattern p = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            Matcher m = p.matcher(result);
            if (m.find()) {
                return m.group();
            }
            return "";
        }

        protected void deliverResult(String result) {
            super.onPostExecute(result);
            if(callback != null) {
                // An empty result reports code 0 and leaves the cache untouched, so a later
                // fetchIp tries again.
                if(TextUtils.isEmpty(result)) {
                    callback.onError(0, "未获取到IP.");
                }
                else {
                    ip = result;
                    callback.onSuccess(result);
                }
            }
        }

        @Override
        protected String doInBackground(Void[] params) {
            return fetchIpAddress(params);
        }

        @Override
        protected void onPostExecute(String s) {
            deliverResult(s);
        }
    }
}
