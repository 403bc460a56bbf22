package com.naver.glink.android.sdk.ui.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.article.ArticleActions;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.base.ArticleEventListener;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.util.TextWatcherWrapper;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * Profile screen of a member: the card (image, nickname, level) and the counts of posts, comments
 * and likes, each opening the paged list of that kind ({@link ProfileFragment}); the viewer's own
 * profile can be modified ({@link ProfileModifyDialogFragment}). A viewer who is not logged in is
 * offered the login, and one who is not a member of the community the join form (nickname checked
 * with {@link NicknameChecker}, terms agreed).
 */
public class ProfileFragmentFactory extends BaseFragment implements ArticleEventListener {
    /**
     * Argument keys; onCreate reads them back into the fields below.
     */
    private static final String ARG_STANDALONE = "com.naver.glink.ARG_STANDALONE";
    private static final String ARG_OTHER = "com.naver.glink.ARG_OTHER";
    private static final String ARG_USER_ID = "com.naver.glink.ARG_USER_ID";
    private static final String ARG_IS_WRITER = "com.naver.glink.ARG_IS_WRITER";

    private boolean standalone;
    private boolean other;
    private String userId;
    private boolean own;

    private JoinListener joinListener;
    private Responses.MemberResponse member;
    private Request<Responses.MemberResponse> memberRequest;
    private NicknameChecker nicknameChecker;
    /**
     * Set by the nickname check; cleared when a check starts, so the join button waits for the
     * answer.
     */
    private boolean nicknameValid;

    private View memberLayout;
    private View loginLayout;
    private View joinLayout;
    private View pendingView;
    private ImageView profileImage;
    private TextView nicknameView;
    private TextView levelView;
    private View modifyButton;
    private TextView writeCountView;
    private TextView commentCountView;
    private TextView likeCountView;
    private TextView joinMessageView;
    private EditText joinNicknameEdit;
    private TextView joinNicknameCheckView;
    private CheckBox joinAgreeCheck;
    private Button joinButton;

    /**
     * Hears the answer to a join made on this screen.
     */
    public interface JoinListener {
        void onJoinResponse(Responses.JoinResponse response);
    }

    /**
     * The viewer's own profile.
     *
     * @param standalone shown on its own (outside the tabs), with a back button that leaves it
     */
    public static ProfileFragmentFactory newInstance(boolean standalone) {
        // With other false, the isWriter value has no effect: own is true anyway.
        return newInstance(standalone, false, null, true);
    }

    /**
     * @param other    shows the member userId instead of the viewer
     * @param isWriter whether that member is the viewer
     */
    public static ProfileFragmentFactory newInstance(boolean standalone, boolean other, String userId, boolean isWriter) {
        ProfileFragmentFactory fragment = new ProfileFragmentFactory();
        Bundle args = new Bundle();
        args.putBoolean(ARG_STANDALONE, standalone);
        args.putBoolean(ARG_OTHER, other);
        args.putString(ARG_USER_ID, userId);
        args.putBoolean(ARG_IS_WRITER, isWriter);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragmentFactory() {
    }

    public void setOnJoinListener(JoinListener joinListener) {
        this.joinListener = joinListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every flag stays false and userId null: the viewer's own profile
        // inside the tabs.
        if (getArguments() != null) {
            standalone = getArguments().getBoolean(ARG_STANDALONE);
            other = getArguments().getBoolean(ARG_OTHER);
            userId = getArguments().getString(ARG_USER_ID);
            // Own profile when it is not another member's, or when that member is the viewer; own
            // shows the modify button and the like count.
            own = !other || getArguments().getBoolean(ARG_IS_WRITER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View back = view.findViewById(R.id.back);
        // Shown outside the tabs or for another member; standalone leaves through the activity,
        // otherwise TabNavigator pops back.
        back.setVisibility(standalone || other ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (standalone) {
                    ActivityStateUtils.goBack(getActivity());
                } else {
                    TabNavigator.popToLastChild();
                }
            }
        });

        memberLayout = view.findViewById(R.id.profile_member_layout);
        loginLayout = view.findViewById(R.id.profile_login_layout);
        joinLayout = view.findViewById(R.id.profile_join_layout);
        pendingView = view.findViewById(R.id.profile_pending);

        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        nicknameView = (TextView) view.findViewById(R.id.profile_nickname);
        levelView = (TextView) view.findViewById(R.id.profile_level);
        modifyButton = view.findViewById(R.id.profile_modify);
        GlinkSdk.getTheme().applyPressableBackground(modifyButton);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModifyDialog();
            }
        });

        writeCountView = (TextView) view.findViewById(R.id.profile_write_count);
        commentCountView = (TextView) view.findViewById(R.id.profile_comment_count);
        likeCountView = (TextView) view.findViewById(R.id.profile_like_count);
        writeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArticles(ProfileFragment.TYPE_WRITE);
            }
        });
        commentCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArticles(ProfileFragment.TYPE_COMMENT);
            }
        });
        likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArticles(ProfileFragment.TYPE_LIKE);
            }
        });

        view.findViewById(R.id.profile_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.login(getActivity(), new LoggedInListener(ProfileFragmentFactory.this));
            }
        });

        // The join form is wired before loadMember, whose failure may show it.
        createJoinForm(view);
        loadMember();
    }

    @Override
    public void onDestroyView() {
        // Cancelled so a late answer does not reach a screen whose view is gone.
        if (memberRequest != null) {
            memberRequest.cancel();
            memberRequest = null;
        }
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        loadMember();
    }

    private void loadMember() {
        // Needs the section views, so it does nothing while there is no view.
        if (getView() == null) {
            return;
        }
        // A viewer who is not logged in sees only the login section, and no request is sent.
        if (!LoginManager.isLoggedIn(getActivity())) {
            showSection(loginLayout);
            return;
        }
        // A request still running is cancelled, so only the newest answer fills the screen.
        if (memberRequest != null) {
            memberRequest.cancel();
        }

        // Korean and global communities use different request builders; both answer with a
        // MemberResponse.
        if (GlinkSdk.isKorean()) {
            memberRequest = other
                    ? Requests.otherMemberRequest(ProfileFragment.TYPE_WRITE, userId)
                    : Requests.memberRequest(ProfileFragment.TYPE_WRITE);
        } else {
            memberRequest = other ? GRequests.otherMemberRequest(userId) : GRequests.memberRequest();
        }
        // Hidden again in onFinally.
        TabNavigator.showProgress();
        memberRequest.execute(getActivity(), new RequestListener<Responses.MemberResponse>(true) {
            @Override
            public void onSuccess(Responses.MemberResponse response) {
                // Kept even when the view is gone, so later taps and the join use it.
                member = response;
                if (getView() != null) {
                    showMember();
                }
            }

            @Override
            public void onFailure(Responses.MemberResponse response, VolleyError error) {
                if (getView() == null) {
                    return;
                }
                // Kept on failure too: the join form reads its error message and the join sends
                // it.
                member = response;
                Response.Error memberError = response == null ? null : response.getError();
                // Needing to join or to agree to the terms shows the join form; a login error
                // shows the login section; any other failure hides every section and shows the
                // error.
                if (memberError != null && (memberError.isNeedJoinError() || memberError.isAgreeTermsError())) {
                    showJoinForm();
                } else if (memberError != null && memberError.isLoginError()) {
                    showSection(loginLayout);
                } else {
                    showSection(null);
                    showError(response);
                }
            }

            @Override
            public void onFinally(Responses.MemberResponse response, VolleyError error) {
                // Cleared so onDestroyView and the next load do not cancel a finished request.
                memberRequest = null;
                TabNavigator.hideProgress();
            }
        });
    }

    private void showSection(View section) {
        // Exactly one section is visible; null hides them all.
        memberLayout.setVisibility(section == memberLayout ? View.VISIBLE : View.GONE);
        loginLayout.setVisibility(section == loginLayout ? View.VISIBLE : View.GONE);
        joinLayout.setVisibility(section == joinLayout ? View.VISIBLE : View.GONE);
        pendingView.setVisibility(section == pendingView ? View.VISIBLE : View.GONE);
    }

    private void showMember() {
        hideError();
        showSection(memberLayout);

        nicknameView.setText(member.nickname);
        levelView.setText(member.memberLevelName);
        modifyButton.setVisibility(own ? View.VISIBLE : View.GONE);
        // The image arrives later and is cut to a circle then.
        Glide.with(getActivity())
                .load(member.profileImage)
                .asBitmap()
                .placeholder(R.drawable.gl_img_personal_profile_none)
                .centerCrop()
                .into(new BitmapImageViewTarget(profileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The image can arrive after the fragment left its activity, whose
                        // resources it needs.
                        if (getActivity() == null) {
                            return;
                        }
                        RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                        circular.setCircular(true);
                        setDrawable(circular);
                    }
                });

        Responses.MemberResponse.ArticleCount count = member.articleCount;
        // Each count is formatted by CountFormatter, then joined with its label by the
        // profile_count string.
        writeCountView.setText(getString(R.string.profile_count,
                CountFormatter.format(getActivity(), count.write), getString(R.string.posts)));
        commentCountView.setText(getString(R.string.profile_count,
                CountFormatter.format(getActivity(), count.comment), getString(R.string.comments)));
        likeCountView.setText(getString(R.string.profile_count,
                CountFormatter.format(getActivity(), count.like), getString(R.string.likes)));
        // Likes are the member's own business: only the viewer's own profile lists them.
        likeCountView.setVisibility(own ? View.VISIBLE : View.GONE);
    }

    private void showArticles(String type) {
        // Before a member is loaded the count taps do nothing.
        if (member == null) {
            return;
        }
        Responses.MemberResponse.ArticleCount count = member.articleCount;
        // All three counts and own go along; type names the kind of list asked for.
        TabNavigator.showProfileArticles(member.memberId, count.write, count.comment, count.like, own, type);
    }

    private void showModifyDialog() {
        // The dialog is filled from the loaded member.
        if (member == null || getFragmentManager() == null) {
            return;
        }
        ProfileModifyDialogFragment.newInstance(member, new ProfileModifyDialogFragment.ResultCallback() {
            @Override
            public void onResult(Responses.MemberResponse modified, boolean confirmed) {
                // A cancelled dialog, or a view gone in the meantime, changes nothing.
                if (!confirmed || getView() == null) {
                    return;
                }
                // The new nickname shows at once; the image comes with the reloaded profile.
                nicknameView.setText(modified.nickname);
                loadMember();
            }
        }).show(getFragmentManager(), ProfileModifyDialogFragment.class.getName());
    }

    private void createJoinForm(View view) {
        joinMessageView = (TextView) view.findViewById(R.id.join_message);
        joinNicknameEdit = (EditText) view.findViewById(R.id.join_nickname);
        joinNicknameCheckView = (TextView) view.findViewById(R.id.join_nickname_check);
        joinAgreeCheck = (CheckBox) view.findViewById(R.id.join_agree);
        joinButton = (Button) view.findViewById(R.id.join_button);
        GlinkSdk.getTheme().applyPressableBackground(joinButton);

        nicknameChecker = new NicknameChecker(new NicknameChecker.NicknameCallback() {
            @Override
            public void onNicknameChecked(Responses.AvailableResponse result, String message, boolean enableNext, int messageColor) {
                if (getActivity() == null) {
                    return;
                }
                // The join button follows the latest check result.
                nicknameValid = enableNext;
                joinNicknameCheckView.setText(message);
                joinNicknameCheckView.setTextColor(ContextCompat.getColor(getActivity(), messageColor));
                updateJoinButton();
            }

            @Override
            public void onMemberUpdated(Response response) {
                onJoined((Responses.JoinResponse) response);
            }

            @Override
            public void onMemberUpdateFailed(Response response, VolleyError error) {
                DialogHelper.showAlert(getFragmentManager(), response.getError().errorMessage);
            }

            @Override
            public void onCheckStart() {
                // While a check is under way joining stays off.
                nicknameValid = false;
                updateJoinButton();
            }
        });

        joinNicknameEdit.setFilters(NicknameChecker.createNicknameFilters());
        joinNicknameEdit.addTextChangedListener(new TextWatcherWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit checks the nickname again.
                nicknameChecker.checkNickname(s.toString(), false, true, member, getActivity());
            }
        });
        joinAgreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateJoinButton();
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nicknameChecker.joinMember(joinNicknameEdit.getText().toString(), member, getActivity());
            }
        });
    }

    private void showJoinForm() {
        showSection(joinLayout);
        // member is never null here: the join form shows only for a response carrying an error,
        // whose server message wins over the default text.
        joinMessageView.setText(member.hasErrorMessage() ? member.getError().errorMessage : getString(R.string.require_join_message));
        // The nickname rule shows until the first check replaces it.
        joinNicknameCheckView.setText(NicknameChecker.getNicknameRule(getActivity()));
        // Recomputed from the current nickname result and the agreement box.
        updateJoinButton();
    }

    /**
     * Joining needs a nickname the server accepted and the terms agreed.
     */
    private void updateJoinButton() {
        joinButton.setEnabled(nicknameValid && joinAgreeCheck.isChecked());
    }

    private void onJoined(Responses.JoinResponse response) {
        // Broadcast whatever the outcome, even when the view is gone.
        Broadcaster.onJoinRequested();
        if (getView() != null) {
            // A community that approves members by hand keeps the request waiting.
            if (response.isApply) {
                showSection(pendingView);
            } else {
                loadMember();
            }
        }
        // The listener hears the answer even after the view is gone.
        if (joinListener != null) {
            joinListener.onJoinResponse(response);
        }
    }

    @Subscribe
    public void onArticleSaved(WriteFragment.SavedArticle savedArticle) {
        // A new article changes the post count, so the profile reloads.
        loadMember();
    }

    @Override
    public void onTabSelected() {
        // Reloads each time the tab is shown, so counts changed elsewhere appear.
        loadMember();
    }

    @Override
    public void onTabUnselected() {
    }

    @Override
    public void onEvent(ArticleActions.DeletedArticle deletedArticle) {
        // A deleted article changes the counts, so the profile reloads.
        loadMember();
    }

    /**
     * Holds the screen weakly, so a login that ends after the screen is gone does nothing.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {
        private final WeakReference<ProfileFragmentFactory> fragmentRef;

        LoggedInListener(ProfileFragmentFactory fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLoggedIn(boolean success) {
            ProfileFragmentFactory fragment = fragmentRef.get();
            // Reloads only after a successful login and while the fragment still has its activity.
            if (success && fragment != null && fragment.getActivity() != null) {
                fragment.loadMember();
            }
        }
    }
}
