/*
 * Defines a chainable login handler contract and a base class that holds the label, confirm
 * listener and enabled flag a login needs. Callers configure a handler with setLabelAndOptions and
 * setEnabled, then call start, which may show a confirm dialog before it calls the subclass's
 * login. The subclass reports back through onLoginResult, which loads the user on success and then
 * informs the listener.
 */
package com.naver.glink.android.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.ui.DialogHelper;

import java.lang.ref.WeakReference;

public class LoginHandlers {
    /**
     * Setters return the handler, so configuration can be chained before start.
     */
    public interface LoginHandler {
        void start();

        LoginHandler setLabelAndOptions(String label, DialogHelper.ConfirmDialogListener confirmListener);

        LoginHandler setEnabled(boolean enabled);
    }

    static abstract class BaseLoginHandler implements LoginHandler {
        /**
         * Held weakly so that a waiting handler does not keep a finished activity alive; start and
         * onLoginResult both skip their activity work once it has been collected.
         */
        protected final WeakReference<Activity> activityRef;
        protected final Glink.OnLoggedInListener listener;

        protected String label;
        protected DialogHelper.ConfirmDialogListener confirmListener;
        /**
         * Defaults to true; when false, start returns without a dialog or a login.
         */
        protected boolean enabled = true;

        BaseLoginHandler(Activity activity, Glink.OnLoggedInListener listener) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.listener = listener;
        }

        /**
         * Returns the concrete base type so subclasses can keep chaining on it; setLabelAndOptions
         * delegates here.
         */
        public BaseLoginHandler applyLabelAndOptions(String label, DialogHelper.ConfirmDialogListener confirmListener) {
            this.label = label;
            this.confirmListener = confirmListener;
            return this;
        }

        @Override
        public LoginHandler setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        @Override
        public LoginHandler setLabelAndOptions(String label, DialogHelper.ConfirmDialogListener confirmListener) {
            return applyLabelAndOptions(label, confirmListener);
        }

        /**
         * With a label, the label is asked first as a confirm message: every answer goes to the
         * confirmListener, and only the positive one goes on to the login.
         */
        @Override
        public void start() {
            // A collected activity or a disabled handler ends here silently, so the listener is
            // not called for this attempt.
            final Activity activity = activityRef.get();
            if (activity == null || !enabled) {
                return;
            }
            // A null or empty label means no dialog: the login runs at once.
            if (TextUtils.isEmpty(label)) {
                login(activity);
                return;
            }

            DialogHelper.showConfirm(activity.getFragmentManager(), label, new DialogHelper.ConfirmDialogListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (confirmListener != null) {
                        confirmListener.onClick(dialog, which);
                    }
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        login(activity);
                    }
                }
            });
        }

        /**
         * Starts the provider's own flow; onLoginResult is the path that passes the outcome on to
         * the listener.
         */
        abstract void login(Activity activity);

        /**
         * A completed login also sends the stored game user id (see GlinkSdk.setLoginUser).
         */
        void onLoginResult(boolean success) {
            Activity activity = activityRef.get();
            // User loading runs before the listener is told, and is skipped on failure or once the
            // activity is gone; the listener still hears the result in both cases.
            if (success && activity != null) {
                GlinkSdk.loadGlinkUser(activity);
            }
            if (listener != null) {
                listener.onLoggedIn(success);
            }
        }
    }
}
