/*
 * Records a sample of HTTP request results and periodically empties the stored records on a
 * background thread. addData keeps about one request in twenty, storing its status code under the
 * URL path in the main store, or in cacheSp while a pass is running. It then calls upLoadData,
 * which starts a pass only when none is running, network is available and more than one minute has
 * passed since the last one. A pass reads and clears the main store, then stamps the time and
 * reads and clears cacheSp.
 */
package com.melneza.retrofithttp.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.melneza.baseutils.MultiprocessSharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.clean.AppContext;
import app.clean.Logger;
import app.clean.NetworkUtil;

public class HttpMonitorUpLoad {
    private static Thread uploadThread;
    /**
     * One minute in milliseconds (1000*60*1 = 60000).
     */
    private static final long MIN_UPLOAD_INTERVAL=1000*60*1l;

    /**
     * -1 means no start time exists yet; volatile because the pass thread writes it while callers
     * read it.
     */
    private volatile  long lastUploadTime=-1l;
    private static final String key_last_upload_time="key_last_upload_time";
    /**
     * True while a pass runs; addData then writes to cacheSp and upLoadData returns early.
     */
    private AtomicBoolean uploading=new AtomicBoolean(false);

    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences cacheSp;
    public HttpMonitorUpLoad(){
        this.context= AppContext.get();
        sharedPreferences= MultiprocessSharedPreferences.getSharedPreferences(context,"file_http_monitor",Context.MODE_PRIVATE);
        cacheSp=MultiprocessSharedPreferences.getSharedPreferences(context,"file_http_monitor_cache",Context.MODE_PRIVATE);
        // Restores the persisted time so the one-minute window carries across process restarts;
        // the default value is unreachable because contains was checked.
        if(sharedPreferences.contains(key_last_upload_time)){
            lastUploadTime=sharedPreferences.getLong(key_last_upload_time,System.currentTimeMillis());
        }
    }

    public static class Status {
        public Status(String url, int code, long time) {
            this.url = url;
            this.code = code;
            this.time = time;
        }
        String url;
        int code;
        long time;
        int network_type;
    }

    public void addData(Status status){
        if(status==null){
            return;
        }
        // only a sample of about 5% of the requests is recorded
        if(Math.random()<0.05){
           boolean useCacheSp=false;
            SharedPreferences.Editor editor;
            if(uploading.get()){
                editor=cacheSp.edit();
                useCacheSp=true;
            }else{
                editor=sharedPreferences.edit();
            }
            // The path is the key, so a later sample for the same path replaces the earlier value
            // and only the latest result per path is kept.
            Uri uri= Uri.parse(status.url);
            String host=uri.getHost();
            String path=uri.getPath();
            Logger.d("HttpMonitorUpLoad", "addData start-------------------------------------------useCacheSp="+useCacheSp);
            Logger.d("HttpMonitorUpLoad", "url="+status.url+"   host="+host+"   path="+path);
            // The limit is inclusive: code 200 with time 3000 is stored as "200_3s", with time
            // 2999 as "200".
            if(status.time>=3*1000l){
                editor.putString(path, status.code+"_3s");
            }else{
                editor.putString(path, status.code+"");
            }
            editor.apply();
            upLoadData();
            Logger.d("HttpMonitorUpLoad", "addData end--------------------------------------useCacheSp="+useCacheSp);
        }
    }

    private void saveLastUploadTime(final long value){
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putLong(key_last_upload_time,value);
        editor.apply();
    }

    /**
     * Synchronized so the check-and-seed of lastUploadTime cannot interleave; the first call ever
     * only seeds the time and returns false.
     */
    private synchronized boolean needUpLoad(){
        boolean needUpLoad=false;
        if(lastUploadTime==-1l){
            lastUploadTime=System.currentTimeMillis();
            saveLastUploadTime(lastUploadTime);
        }else if(NetworkUtil.isAvailable(context)){
            Logger.d("HttpMonitorUpLoad","needUpLoad System.currentTimeMillis() - lastUploadTime="+(System.currentTimeMillis() - lastUploadTime)+"   time="+MIN_UPLOAD_INTERVAL);
            // Strictly greater: 60000 elapsed gives false, 60001 gives true.
            if((System.currentTimeMillis() - lastUploadTime)>MIN_UPLOAD_INTERVAL){
                needUpLoad=true;
            }
        }
        return needUpLoad;
    }

    private void upLoadData(){
        if(uploading.get()){
            Logger.d("HttpMonitorUpLoad","upLoadData  return-------------------------------------------");
            return;
        }
        // The thread field is static, so a running pass started by any instance blocks a new one.
        if(uploadThread!=null&&uploadThread.isAlive()){
            Logger.d("HttpMonitorUpLoad","uploadThread thread is alive----------------------");
            return;
        }
        // Only the caller that turns uploading on starts a thread; it is set before the thread
        // starts, so samples arriving meanwhile go to cacheSp.
        if(needUpLoad()&&uploading.compareAndSet(false,true)){
            uploadThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(sharedPreferences!=null){
                            Map<String,?> stored=sharedPreferences.getAll();
                            HashMap<String,String> entries=handlerUpLoadMaps(stored,false);
                            if(entries!=null&&entries.size()>0){
                                SharedPreferences.Editor editor=sharedPreferences.edit();
                                // clear() also removes key_last_upload_time; the finally block
                                // writes it back.
                                editor.clear();
                                editor.apply();
                            }
                        }
                    }catch (Exception e){
                        Logger.d("HttpMonitorUpLoad","upLoadData error="+e.getLocalizedMessage());
                    }finally {
                        // Cleared before the cache is drained, so samples arriving now go to the
                        // main store; new passes stay blocked by the isAlive check until this run
                        // ends.
                        uploading.set(false);
                        // Stamped in finally, so even a failed pass waits a full interval before
                        // the next.
                        lastUploadTime=System.currentTimeMillis();
                        saveLastUploadTime(lastUploadTime);
                        if(cacheSp!=null){
                            Map<String,?> cached=cacheSp.getAll();HashMap<String,String> cachedEntries=handlerUpLoadMaps(cached,true);
                            if(cachedEntries!=null){
                                SharedPreferences.Editor editor=cacheSp.edit();
                                editor.clear();
                                editor.apply();
                            }
                        }
                    }
                }
            });
            uploadThread.start();
        }
    }

    /**
     * Returns null for a null or empty map, else a copy without key_last_upload_time; a store
     * holding only that key yields an empty map, so the main store is not cleared.
     */
    private HashMap<String,String> handlerUpLoadMaps(Map<String,?> map,boolean useCacheSp){
        HashMap<String,String> entries=null;
        if(map!=null&&map.size()>0){
            Logger.d("HttpMonitorUpLoad","upLoadData start isCache="+useCacheSp);
            Iterator<? extends Map.Entry<String,?>> iterator=map.entrySet().iterator();
            entries=new HashMap<>();
            while(iterator.hasNext()){
                Map.Entry<String,?> entry=iterator.next();
                if(!key_last_upload_time.equals(entry.getKey())){
                    entries.put(entry.getKey(),(String)entry.getValue());
                }
            }
            Logger.d("HttpMonitorUpLoad","upLoadData end size="+entries.size()+"   isCache="+useCacheSp);
        }
        return entries;
    }
}
