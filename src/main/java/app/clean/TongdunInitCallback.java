/*
 * Base HTTP callback that ignores request errors. On success it turns the result into JSON text
 * with toString(), reads a tongdun_info string from the data object and, if that string is
 * non-empty, passes it to BlackBoxStore.init on a new thread named initFMAgent with the
 * application context.
 */
package app.clean;

import android.text.TextUtils;

import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.lannevel.box.BaseApplication;

import org.json.JSONObject;

public abstract class TongdunInitCallback<T> extends SimpleCallBack<T> {

    @Override
    public void onError(ApiException e) {
        // do nothing
    }

    @Override
    public void onSuccess(T t) {
        try {
            JSONObject response = new JSONObject(t.toString());
            // getJSONObject throws when data is missing or not an object, so such a response goes
            // to the catch and is only logged.
            JSONObject data = response.getJSONObject("data");
            if (data != null) {
                final String tongdunInfo = data.optString("tongdun_info");
                Logger.log("devlog", "tongdun_info=" + tongdunInfo);
                if (!TextUtils.isEmpty(tongdunInfo)) {
                    TaskRunner.newThread("initFMAgent", new Runnable() {
                        @Override
                        public void run() {
                            BlackBoxStore.init(BaseApplication.getContext().getApplicationContext(), tongdunInfo);
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            Logger.log("devlog", "BaseSimpleCallBack error:" + e.getMessage());
        }
    }
}
