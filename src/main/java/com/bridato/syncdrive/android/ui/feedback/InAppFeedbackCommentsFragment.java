package com.bridato.syncdrive.android.ui.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.minonia.mct.ui.fragments.FragmentsReplaceableInterface;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Feedback screen for types 0, 1 and 3. Type 3 shows shuffled single-choice answers and starts
 * with submit disabled; types 0 and 1 show checkboxes with cancel and submit buttons. A comment of
 * up to 250 characters goes with any type.
 */
public class InAppFeedbackCommentsFragment extends AbstractBaseFragment
        implements TextWatcher, View.OnClickListener {
    public static String logTag = "InAppFeedbackComments";

    private static final int CHAR_COUNTER_LIMIT = 250;
    private static final int FOOTER_HEIGHT_DP = 110;
    private static AccessibilityManager accessibilityManager;
    Button submitButton;
    EditText commentEdit;
    private TextView counterView;
    protected int feedbackType = 0;
    long startTime = 0;
    InAppFeedbackCommentsFragment$SelectionAdapter adapter;
    InAppFeedbackCommentsFragment$ViewHolder viewHolder = null;
    MergedCollection mergedCollection;
    int answerOffset = 0;

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
    AsyncTask<Void, Void, Void> uploadTask;
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;
    @Inject
    protected InstrumentationManager mInstrumentationManager;
    @Inject
    protected UncaughtExceptionHelper mUncaughtExceptionHelper;
    LinearLayout commentsLayout;
    LinearLayout footerLayout;
    LinearLayout headerLayout;
    public int scrollState = 0;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained so uploadTask survives a configuration change, and onAttach can
        // put the progress dialog back up on the new activity.
        setRetainInstance(true);
        accessibilityManager = (AccessibilityManager) getActivity()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        startTime = System.currentTimeMillis();
        // Added to each answer's index to form the id that is sent in the answers string.
        answerOffset = getResources().getInteger(R.integer.feedback_answer_offset);
        Bundle args = getArguments();
        if (args != null) {
            // Without the argument, feedbackType stays 0.
            feedbackType = args.getInt("feedback_type", feedbackType);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog was dismissed in onDetach, so a task still running when the fragment is
        // reattached needs a new one.
        if (uploadTask != null && !uploadTask.isFinished()) {
            showProgressDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing here keeps the dialog from outliving its activity window.
        dismissProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // With no container no view is built and null is returned, so the view fields stay unset.
        if (container != null) {
            if (feedbackType == 3) {
                view = inflater.inflate(R.layout.fragment_feedback_cancel, null);
                ListView listView = (ListView) view.findViewById(R.id.feedback_list);
                final String[] stringArray = getResources().getStringArray(R.array.feedback_cancel_answers);
                if (null != stringArray) {
                    List<InAppFeedbackCommentsFragment$Item> items =
                            new ArrayList<InAppFeedbackCommentsFragment$Item>();
                    for (int i = 0; i < stringArray.length; i++) {
                        // Each item keeps its index-based id before the shuffle, so the answers
                        // string can still name every answer after the order changes.
                        items.add(new InAppFeedbackCommentsFragment$Item(this, answerOffset + i,
                                stringArray[i]));
                    }

                    Collections.shuffle(items);
                    adapter = new InAppFeedbackCommentsFragment$SelectionAdapter(this, getActivity(), items);
                    listView.setAdapter(adapter);
                }
                submitButton = (Button) view.findViewById(R.id.submit_button);
                // Stays disabled until afterTextChanged or the radio click listener finds an
                // answer chosen.
                submitButton.setEnabled(false);
                submitButton.setOnClickListener(this);

            } else {
                view = inflater.inflate(R.layout.fragment_feedback_comments, null);
                ListView listView = (ListView) view.findViewById(R.id.feedback_list);
                String[] stringArray = null;

                // Type 1 loads the same answers as type 0; any other type leaves the list without
                // an adapter.
                if (feedbackType == 0) {
                    stringArray = getResources().getStringArray(R.array.feedback_answers);
                } else if (feedbackType == 1) {
                    stringArray = getResources().getStringArray(R.array.feedback_answers);
                }

                if (null != stringArray) {
                    List<InAppFeedbackCommentsFragment$Item> items =
                            new ArrayList<InAppFeedbackCommentsFragment$Item>();
                    for (int i = 0; i < stringArray.length; i++) {
                        items.add(new InAppFeedbackCommentsFragment$Item(this, stringArray[i]));
                    }

                    adapter = new InAppFeedbackCommentsFragment$SelectionAdapter(this, getActivity(), items);
                    listView.setAdapter(adapter);
                }
                ((Button) view.findViewById(R.id.cancel_button)).setOnClickListener(this);
                ((Button) view.findViewById(R.id.submit_button)).setOnClickListener(this);
            }
            counterView = (TextView) view.findViewById(R.id.char_counter);
            counterView.setText(
                    getString(R.string.characters_remaining, CHAR_COUNTER_LIMIT));

            commentEdit = (EditText) view.findViewById(R.id.comment_edit);
            // LengthFilter caps input at 250, so the remaining count shown never drops below 0.
            commentEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(CHAR_COUNTER_LIMIT)});

            commentEdit.addTextChangedListener(this);
            headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
            commentsLayout = (LinearLayout) view.findViewById(R.id.comments_layout);
            footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
            RelativeLayout.LayoutParams commentsParams =
                    new RelativeLayout.LayoutParams(commentsLayout.getLayoutParams());
            // The footer gets a fixed height in pixels and sits between the comments block and the
            // bottom bar.
            RelativeLayout.LayoutParams footerParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            dpToPixels(FOOTER_HEIGHT_DP));

            commentsParams.addRule(RelativeLayout.BELOW, R.id.header_layout);
            commentsLayout.setLayoutParams(commentsParams);

            footerParams.addRule(RelativeLayout.BELOW, R.id.comments_layout);
            footerParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
            footerLayout.setLayoutParams(footerParams);
            headerLayout.setBackgroundColor(getResources().getColor(R.color.feedback_header_background));
            headerLayout.setAlpha(1.0f);

            View v = commentEdit;
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // Asks for the keyboard to be hidden when the screen first opens.
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (footerLayout != null)
            footerLayout.clearFocus();
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            if (v.getId() == R.id.cancel_button) {
                // The cancel feedback is only recorded when the wrapper, its collection and its NP
                // values all exist. The screen is left and feedback_status is set to 0 either way.
                mLog.debug(logTag, "onClick called adding data collection for feedback cancel here");
                if (mDataCollectionWrapper != null
                        && mDataCollectionWrapper.getCollection() != null
                        && mDataCollectionWrapper.getCollection().getNpValues() != null) {
                    mDataCollectionWrapper.getCollection().getNpValues()
                            .putValue("MCT_FeedbackPage", "Cancel");
                }
                exitFeedback();
                mPreferencesEndPoint.putInt("feedback_status", 0);
            } else if (v.getId() == R.id.submit_button) {
                // The upload task shows the dialog and sends everything in onPreExecute, then
                // leaves the screen in onPostExecute.
                uploadTask = new InAppFeedbackCommentsFragment$2(this, mLog);
                uploadTask.execute(new Void[0]);
            }
        }
    }

    // Returns the pixel height of the 110dp footer; the argument is not used.
    public final int dpToPixels(int dp) {
        // Scales by xdpi/160 rather than the density scale. For example, xdpi 320 gives 110 × 2 =
        // 220 px.
        return Math.round(110 * (getContext().getResources().getDisplayMetrics().xdpi / 160));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, 30 typed characters shows 220 remaining.
        counterView.setText(getString(R.string.characters_remaining,
                CHAR_COUNTER_LIMIT - commentEdit.getText().length()));
        // Only the type 3 layout assigns submitButton, so these rules apply only to that list.
        // Submit needs a chosen answer, and also some text when the "other" answer is the one
        // chosen.
        if (submitButton != null) {
            if (adapter.isAnswered()
                    && (!adapter.isOtherTextRequired() || commentEdit.getText().length() != 0)) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    }

    public final void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.show();
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            // After dismissal the field is cleared, so the method can be called more than once
            // without harm.
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected final void exitFeedback() {
        FragmentActivity activity = getActivity();

        // Activities that don't implement the interface are left as they are, and the fragment
        // stays on screen.
        if (activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).returnResult(null);
        }
    }
}
