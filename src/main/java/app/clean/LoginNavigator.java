package app.clean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lannevel.box.account.LoginActivity;

/** Opens the sign-in screen and shows what a first sign-in grants. */
public class LoginNavigator {
    public static void launch(Context context) {
        navigateToLogin(context);
    }

    public static void navigateToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Shows the new-user cash text the sign-in reply carries, when there is one. */
    public static void handleNoviceCash(Activity activity, String noviceCash) {
        if (StringUtils.isNotEmpty(noviceCash)) {
            ToastUtil.showToast(activity != null ? activity : AppContext.getContext(), noviceCash, Toast.LENGTH_LONG);
        }
    }
}
