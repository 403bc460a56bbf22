package com.naver.glink.android.sdk.login;

import android.app.Activity;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.ui.DialogHelper;

import java.lang.ref.WeakReference;

public class LoginHandlers {
    public interface LoginHandler {
        void start();

        LoginHandler setLabelAndOptions(String label, DialogHelper.ConfirmDialogListener options);

        LoginHandler setEnabled(boolean enabled);
    }

    static abstract class BaseLoginHandler implements LoginHandler {
        protected final WeakReference<Activity> activityRef;
        protected final Glink.OnLoggedInListener listener;

        protected String label;
        protected DialogHelper.ConfirmDialogListener options;
        protected boolean enabled = true;

        BaseLoginHandler(Activity activity, Glink.OnLoggedInListener listener) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.listener = listener;
        }

        public BaseLoginHandler applyLabelAndOptions(String label, DialogHelper.ConfirmDialogListener options) {
            this.label = label;
            this.options = options;
            return this;
        }

        @Override
        public LoginHandler setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        @Override
        public LoginHandler setLabelAndOptions(String label, DialogHelper.ConfirmDialogListener options) {
            return applyLabelAndOptions(label, options);
        }
    }
}
