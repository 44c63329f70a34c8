/*
 * Process-wide holder of a collect list fetched from a remote config endpoint, used to answer
 * whether a path id has been collected. fetchConfig posts the request. On success it parses the
 * response's "data" object with Gson into MyCloudEntry, stores its collect list and asks
 * AppCleanManager to refresh its import count. Until that succeeds, isCollected finds nothing and
 * returns "0". The class also carries a static deep-copy helper for lists.
 */
package app.clean;

import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.exception.ApiException;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import xch.clear.entry.MyCloudEntry;

public class MyCloudManager {

    private static MyCloudManager instance;
    private static final byte[] LOCK = new byte[0];
    private ArrayList<MyCloudEntry.CollectListBean> collectList;

    private final int maxRetries = 4;

    private final int batchSize = 2;

    public MyCloudManager() {

    }

    /**
     * Creation is double-checked under LOCK; the constructor is public, so other instances can
     * still be made directly.
     */
    public static MyCloudManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MyCloudManager();
                }
            }
        }
        return instance;
    }

    public void fetchConfig() {
        String url = "http://config.example/user/behaviors/config";
        RetrofitHttpManager.post(url).execute(new TongdunInitCallback<String>() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Logger.d("MyCloudAppManager","getData onSuccess result=" + result);
                // Any parse failure, including a missing "data" key, is printed and leaves the
                // previous collect list in place.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String data = jsonObject.getJSONObject("data").toString();
                    Gson gson = new Gson();
                    MyCloudEntry cloudEntry = gson.fromJson(data, MyCloudEntry.class);
                    if (cloudEntry != null) {
                        // The cast needs getCollect_list to return an ArrayList; any other list
                        // type throws ClassCastException, which the catch below absorbs.
                        collectList = (ArrayList<MyCloudEntry.CollectListBean>) cloudEntry.getCollect_list();
                        AppCleanManager.getInstance().refreshImportCount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Logger.d("MyCloudAppManager","getData onError e=" + e.getMessage());
            }
        });
    }

    /**
     * Returns "1" when any DataBean id equals path and "0" otherwise. The break leaves only the
     * inner loop, but state stays "1" once set.
     */
    public String isCollected(String path) {
        String state = "0";
        if (collectList != null) {
            for (MyCloudEntry.CollectListBean bean : collectList) {
                List<MyCloudEntry.CollectListBean.DataBean> dataBeans = bean.getData();
                Logger.d("MyCloudAppManager", dataBeans.size() + "  ");
                for (MyCloudEntry.CollectListBean.DataBean dataBean : dataBeans) {
                    if (dataBean.getId().equals(path)) {
                        state = "1";
                        break;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Copies by serializing the list and reading it back, so the list and its elements must be
     * Serializable; any failure prints the error and returns a new empty list.
     */
    public static <E> List<E> deepCopy(List<E> src) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream outputStream = new ObjectOutputStream(out);
            outputStream.writeObject(src);
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            ObjectInputStream inputStream = new ObjectInputStream(in);
            return (List<E>) inputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<E>();
        }
    }

    public static String formatSize(long size) {
        return "";
    }
}
