/*
 * Builds the profile header: avatar, nickname, id, two balances and a withdraw entry. Click
 * handlers either open a screen or launch login, depending on UserAccountManager's login and
 * tourist flags. Every constructor runs initViews, which finds the child views and records the
 * nickname's original top margin. refreshUi uses that saved margin to restore the logged-out
 * layout after the logged-in layout zeroed it. Three extra shortcut handlers are wired only when
 * the build's application id matches one fixed value.
 */
package com.lannevel.box.home.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannevel.box.account.AccountSafeActivity;
import com.lannevel.box.account.EditPersonalDataActivity;
import com.lannevel.box.activity.FeedBackActivity;
import com.lannevel.box.activity.SettingActivity;
import com.lannevel.box.customview.CircleImageView;
import com.lannevel.box.home.income.IncomeActivity;
import com.video.xch.BuildConfig;
import com.video.xch.R;

import app.clean.ActivityTracker;
import app.clean.AdConfig;
import app.clean.ClickUtils;
import app.clean.ImageLoader;
import app.clean.LoginNavigator;
import app.clean.Logger;
import app.clean.StringUtils;
import app.clean.UserAccountManager;

public class PersonalHeadView extends RelativeLayout {

    private  CircleImageView avatarView;
    private TextView nickNameView;
    private TextView userIdView;
    private TextView cashMoneyView;
    private TextView flashMoneyView;
    private View withdrawView;
    private  View headerView;
    /**
     * Top margin of the nickname as inflated, captured once so refreshUi can put it back after the
     * logged-in branch sets it to 0.
     */
    private int nickTopMargin;

    public PersonalHeadView(Context context) {
        super(context);
        initViews();
    }
    public PersonalHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PersonalHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    private void initViews() {
        // Inflates with this view as parent and attached, so the following findViewById calls
        // search the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_personal_info_head, this);
        avatarView = findViewById(R.id.iv_head_icon);
        nickNameView = findViewById(R.id.tv_user_nick);
        // Read before any refreshUi call changes it. The cast requires the nickname's parent to
        // supply margin layout params, or construction throws.
        nickTopMargin = ((ViewGroup.MarginLayoutParams) nickNameView.getLayoutParams()).topMargin;
        userIdView = findViewById(R.id.tv_user_id);
        cashMoneyView = findViewById(R.id.tv_cash_money);
        flashMoneyView = findViewById(R.id.tv_flash_money);
        withdrawView = findViewById(R.id.go_withdraw);
        withdrawView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the header tap, this checks only login, so a tourist account reaches the
                // income screen.
                if (UserAccountManager.getInstance().isLoggedIn()){
                    IncomeActivity.enterIncomeActivity();
                }else {
                    LoginNavigator.launch(getContext());
                }
            }
        });

        headerView = findViewById(R.id.header);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tourist accounts are treated like logged-out users here and sent to login
                // instead of the profile editor.
                if (UserAccountManager.getInstance().isLoggedIn() && !UserAccountManager.isTourists) {
                    Intent intent = new Intent(getContext(), EditPersonalDataActivity.class);
                    getContext().startActivity(intent);
                } else {
                    LoginNavigator.launch(getContext());
                }
            }
        });


        // The opposite condition in PersonalTabFragment wires the settings icon, so exactly one of
        // the two paths sets up settings access.
        boolean showHeaderShortcuts = BuildConfig.APPLICATION_ID.equals("com.video.msss");
        if (showHeaderShortcuts){
            try {

                RelativeLayout layout =   findViewById(R.id.layout_header);
                // Children are reached by position: the second child of layout_header, then its
                // first three children. A differing layout makes a cast or null access throw,
                // which is caught below and leaves the remaining shortcuts unwired.
                ViewGroup group  =(ViewGroup) layout.getChildAt(1);
               ((ViewGroup) group.getChildAt(0)).setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       // The fast-double-click check drops repeated taps so one tap opens one
                       // screen.
                       if (!ClickUtils.isFastDoubleClick()) {
                           if (UserAccountManager.isTourists || !UserAccountManager.getInstance().isLoggedIn()){
                               // These shortcuts use the tracker's top activity as the context for
                               // login and new screens rather than this view's context.
                               LoginNavigator.launch(ActivityTracker.getInstance().getTopActivity());
                           }else {
                               Intent intent = new Intent(ActivityTracker.getInstance().getTopActivity(), AccountSafeActivity.class);
                               ActivityTracker.getInstance().getTopActivity().startActivity(intent);
                           }

                       }
                   }
               });
                ((ViewGroup) group.getChildAt(1)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!ClickUtils.isFastDoubleClick()) {
                            if (UserAccountManager.getInstance().isLoggedIn() && !UserAccountManager.isTourists) {
                                Intent intent = new Intent(ActivityTracker.getInstance().getTopActivity(), FeedBackActivity.class);
                                ActivityTracker.getInstance().getTopActivity().startActivity(intent);
                            } else {
                                // The login fallback here uses the view's own context, unlike the
                                // account-safety shortcut above.
                                LoginNavigator.launch(getContext());
                            }
                        }
                    }
                });

                ((ViewGroup) group.getChildAt(2)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!ClickUtils.isFastDoubleClick()) {
                            // Settings opens regardless of login state.
                            Intent intent = new Intent(ActivityTracker.getInstance().getTopActivity(), SettingActivity.class);
                            ActivityTracker.getInstance().getTopActivity().startActivity(intent);
                        }
                    }
                });
            }catch (Exception e){
                Logger.i("ViewGroup","ViewGroup error---------"+e.getMessage());
            }
        }


    }
    /**
     * Rereads every value from UserAccountManager and AdConfig on each call, so callers invoke it
     * after any account change.
     */
    public void refreshUi(){
        Logger.i("AccountUtils","refresh ui---------");
        try {
            // Withdraw visibility is set first and independently of login state.
            if (AdConfig.isWithdrawHidden()){
                withdrawView.setVisibility(GONE);
            }else {
                withdrawView.setVisibility(VISIBLE);
            }
            boolean isLogin = UserAccountManager.getInstance().isLoggedIn();
            if (isLogin){
                nickNameView.setVisibility(VISIBLE);
                userIdView.setVisibility(VISIBLE);

                // Logged-in layout removes the nickname's top margin; the logged-out branch
                // restores it.
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) nickNameView.getLayoutParams();
                marginLayoutParams.topMargin = 0;
                nickNameView.setLayoutParams(marginLayoutParams);
                // Falls back to the user name when the nickname is null or empty.
                if (StringUtils.isNotEmpty(UserAccountManager.getInstance().getNickName())) {
                    nickNameView.setText(UserAccountManager.getInstance().getNickName());
                } else {
                    nickNameView.setText(UserAccountManager.getInstance().getUserName());
                }
                userIdView.setText("id: "+UserAccountManager.getInstance().getUserId());
                ImageLoader.display( avatarView, UserAccountManager.getInstance().getAvatarImage(), R.drawable.is_login);
                // Balances are concatenated onto an empty string, so they appear in Java's default
                // text form for their type.
                cashMoneyView.setText(""+UserAccountManager.getInstance().getCashBalance());
                flashMoneyView.setText(""+UserAccountManager.getInstance().getGoldCoinCount());
            }else {
                nickNameView.setVisibility(VISIBLE);
                ((ViewGroup.MarginLayoutParams) nickNameView.getLayoutParams()).topMargin = nickTopMargin;
                nickNameView.requestLayout();
                // Fixed prompt text shown in place of a nickname while logged out.
                nickNameView.setText("\u767b\u5f55/\u6ce8\u518c");
                userIdView.setText("");
                // INVISIBLE rather than GONE keeps the id row's space, so the header height does
                // not change.
                userIdView.setVisibility(INVISIBLE);
                avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_login_image));
                cashMoneyView.setText("---.---");
                flashMoneyView.setText("---.---");

            }
        }catch (Exception e){

        }
    }
}
