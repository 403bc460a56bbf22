/*
 * Checks a typed nickname against the server and submits profile updates or a membership join,
 * reporting every outcome through one NicknameCallback. checkNickname first handles empty input
 * and an unchanged nickname locally. Otherwise it cancels any earlier check, stores the new
 * request in pendingRequest and posts it on a Handler one second later. Both the delayed runnable
 * and the success listener compare their request with pendingRequest, so only the newest input is
 * sent and reported. updateMember and joinMember each send a single request and pass success or
 * selected failures to the same callback.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses.AvailableResponse;
import com.naver.glink.android.sdk.api.Responses.JoinResponse;
import com.naver.glink.android.sdk.api.Responses.MemberResponse;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.util.ByteLengthInputFilter;
import com.naver.glink.android.sdk.util.SdkPreferences;

import java.util.HashMap;
import java.util.Map;

public class NicknameChecker {
    /**
     * Counts characters under the global configuration, but is passed to ByteLengthInputFilter
     * under the Korean one.
     */
    static final int maxLength = 20;
    // Maps the server's message code to the message shown under the nickname field.
    private static final Map<Integer, Integer> messageResIds = new HashMap<>();
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * checker; construct it on a thread that has one, such as the UI thread.
     */
    private Handler handler;
    private NicknameCallback callback;
    /**
     * Acts as a token: a delayed runnable or a response whose request is no longer this field is
     * dropped.
     */
    private Request<AvailableResponse> pendingRequest;

    static {
        messageResIds.put(200, R.string.available_nickname_message);
        messageResIds.put(400, R.string.not_available_nickname_message);
        messageResIds.put(401, R.string.already_exist_nickname_message);
        messageResIds.put(402, R.string.exist_prohibit_word_nickname_message);
    }

    public NicknameChecker(NicknameCallback callback) {
        handler = new Handler();
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public void checkNickname(String nickname, boolean sameUseAvailable, boolean duplicateAvailable, MemberResponse member, final Activity activity) {
        // Returns before the cancel below, so any earlier pending request stays scheduled and no
        // callback fires.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Cancelling before the empty checks matters. Typing "ab" and then clearing the field
        // nulls this field, so the runnable posted for "ab" sees a mismatch and never sends.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        if (TextUtils.isEmpty(nickname)) {
            if (callback != null) {
                callback.onNicknameChecked(null, getNicknameRule(activity), false, R.color.gray4);
            }
            return;
        }

        // Keeping one's current nickname needs no server check; the rule text is shown in gray
        // with enableNext false.
        if (sameUseAvailable && member != null && TextUtils.equals(member.nickname, nickname)) {
            if (callback != null) {
                callback.onNicknameChecked(null, getNicknameRule(activity), false, R.color.gray4);
            }
            return;
        }

        // When duplicateAvailable is false, a non-empty, changed nickname gets no callback at all.
        if (duplicateAvailable) {
            if (callback != null) {
                callback.onCheckStart();
            }
            final Request request = GlinkSdk.isKorean() ? Requests.nicknameAvailableRequest(nickname) : GRequests.nicknameAvailableRequest(nickname);
            pendingRequest = request;

            // Delay the check so that only the last input within a second is sent; newer input replaces pendingRequest.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Identity comparison. If "a" and then "ab" are typed within a second, two
                    // runnables are posted; the one for "a" finds the "ab" request stored here and
                    // skips it.
                    if (request == pendingRequest) {
                        request.execute(activity, new RequestListener<AvailableResponse>() {
                            @Override
                            public void onSuccess(AvailableResponse response) {
                                // A reply that arrives after newer input is ignored. Clearing the
                                // field leaves the next call nothing to cancel. Only success is
                                // handled in this listener, so failures produce no
                                // onNicknameChecked.
                                if (request == pendingRequest) {
                                    pendingRequest = null;
                                    // A message code with no entry in messageResIds falls back to
                                    // the "not available" text; the color still follows
                                    // response.available.
                                    Integer messageResId = messageResIds.get(response.messageCode);
                                    if (messageResId == null) {
                                        messageResId = R.string.not_available_nickname_message;
                                    }
                                    final String message = activity.getString(messageResId);
                                    if (callback != null) {
                                        // Here enableNext equals availability; the message is
                                        // blue2 when available and red1 otherwise.
                                        callback.onNicknameChecked(response, message, response.available, response.available ? R.color.blue2 : R.color.red1);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 1000);
        }
    }

    public void updateMember(String nickname, MemberResponse member, String profileImageUrl, String option, final Activity activity) {
        // A member that carries an error is left to joinMember, which handles exactly that case.
        if (member == null || activity == null || member.getError() != null) {
            return;
        }

        (GlinkSdk.isKorean() ?
                Requests.membersRequest(member.memberId, nickname, profileImageUrl, option) :
                GRequests.membersRequest(member.memberId, nickname, profileImageUrl, option))
                .execute(activity, new RequestListener<Response>(true) {
                    @Override
                    public void onSuccess(Response responses) {
                        // callback is used without a null check here and in joinMember, so both
                        // methods need a non-null callback.
                        callback.onMemberUpdated(responses);
                    }

                    @Override
                    public void onFailure(Response failResponse, VolleyError error) {
                        // Failures that have no error message are not reported to the callback.
                        if (failResponse != null && failResponse.hasErrorMessage()) {
                            callback.onMemberUpdateFailed(failResponse, error);
                        }
                    }
                });
    }

    public void joinMember(String nickname, MemberResponse member, final Activity activity) {
        if (member == null || activity == null) {
            return;
        }
        // getError() is dereferenced directly, so this method expects a member that carries an
        // error. Only the need-join and agree-terms errors start a join.
        if (member.getError().isNeedJoinError() || member.getError().isAgreeTermsError()) {
            // The join uses the game user id saved in SdkPreferences for this activity.
            String gameUserId = SdkPreferences.getGameUser(activity).userId;
            Requests.joinRequest(nickname, gameUserId, true)
                    .execute(activity, new RequestListener<JoinResponse>(true) {
                        @Override
                        public void onSuccess(JoinResponse response) {
                            callback.onMemberUpdated(response);
                        }

                        @Override
                        public void onFailure(JoinResponse failResponse, VolleyError error) {
                            // Only general errors reach onMemberUpdateFailed; other failures are
                            // not reported.
                            if (failResponse != null && failResponse.getError().isGeneralError()) {
                                callback.onMemberUpdateFailed(failResponse, error);
                            }
                        }
                    });
        }
    }

    /**
     * Gives the nickname field one length limit of maxLength, counted in characters or through
     * ByteLengthInputFilter depending on the configuration.
     */
    public static InputFilter[] createNicknameFilters() {
        if (!GlinkSdk.getConfig().isKorean()) {
            return new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
        } else {
            return new InputFilter[]{new ByteLengthInputFilter(maxLength)};
        }
    }

    /**
     * Returns the rule text that checkNickname also shows as its gray message for empty or
     * unchanged input.
     */
    public static String getNicknameRule(Context context) {
        return context.getString(GlinkSdk.getConfig().isKorean() ? R.string.nickname_rule_message : R.string.nickname_rule_global_message);
    }

    /**
     * onCheckStart fires before each delayed server check; onNicknameChecked carries a null result
     * for checks decided locally.
     */
    public interface NicknameCallback {
        void onNicknameChecked(AvailableResponse result, String message, boolean enableNext, int messageColor);

        void onMemberUpdated(Response response);

        void onMemberUpdateFailed(Response response, VolleyError error);

        void onCheckStart();
    }
}
