/*
 * Shows a feedback screen with an answer list, a comment box capped at 250 characters, and submit
 * and cancel buttons. When feedbackType is 3, the answers are a shuffled single-choice radio list;
 * for other types they are checkboxes. onCreate reads the type from the arguments, and
 * onCreateView builds the list, its SelectionAdapter and the layout rules. The adapter's answered
 * and otherTextRequired flags, set by the radio listener, decide in afterTextChanged and on each
 * tap whether submit is enabled. Submit starts FeedbackUploadTask, which encodes every item's
 * selection and the comment into the collection's Feedback and reports it, then closes the
 * progress dialog and hands a null result to the activity.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.minonia.mct.ui.fragments.FragmentsReplaceableInterface;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Feedback;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class InAppFeedbackCommentsFragment extends AbstractBaseFragment
        implements TextWatcher, View.OnClickListener {
    public static String logTag = "InAppFeedbackComments";

    /**
     * Enforced twice: by the LengthFilter on the comment box and in the remaining-characters
     * counter. Because the filter caps input at this length, the counter never drops below zero.
     */
    private static final int CHAR_COUNTER_LIMIT = 250;
    private static final int FOOTER_HEIGHT_DP = 110;
    private static AccessibilityManager accessibilityManager;
    Button submitButton;
    EditText commentEdit;
    private TextView counterView;
    /**
     * Taken from the "feedback_type" argument. A value of 3 selects the shuffled radio layout and
     * answer ids; 0 and 1 select the checkbox layout. The upload also picks its data collection by
     * this value.
     */
    protected int feedbackType = 0;
    /**
     * Set in onCreate and used by the upload to report how many seconds the screen was open.
     */
    long startTime = 0;
    SelectionAdapter adapter;
    ViewHolder viewHolder = null;
    MergedCollection mergedCollection;
    /**
     * Base added to each answer index when answers are encoded for the upload, and when radio
     * items get their answerId.
     */
    int answerOffset = 0;

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
    /**
     * Non-null only while an upload is running; onPostExecute resets it to null, and onAttach
     * checks it to decide whether to show the dialog again.
     */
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
        // Retaining the instance keeps uploadTask, startTime and the adapter when the activity is
        // recreated. onAttach depends on this to bring back the progress dialog for an upload that
        // is still running.
        setRetainInstance(true);
        accessibilityManager = (AccessibilityManager) getActivity()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        startTime = System.currentTimeMillis();
        answerOffset = getResources().getInteger(R.integer.feedback_answer_offset);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, or without the key, the field keeps its default of 0, which
            // selects the checkbox layout.
            feedbackType = args.getInt("feedback_type", feedbackType);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog is bound to an activity, so onDetach dismisses it and a running upload gets a
        // new dialog here for the new activity.
        if (uploadTask != null && !uploadTask.isFinished()) {
            showProgressDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // When there is no container, nothing is inflated and null is returned, so none of the
        // view fields below are set.
        if (container != null) {
            if (feedbackType == 3) {
                view = inflater.inflate(R.layout.fragment_feedback_cancel, null);
                ListView listView = (ListView) view.findViewById(R.id.feedback_list);
                final String[] stringArray = getResources().getStringArray(R.array.feedback_cancel_answers);
                if (null != stringArray) {
                    List<Item> items =
                            new ArrayList<Item>();
                    for (int i = 0; i < stringArray.length; i++) {
                        // Each item records offset plus its index in the resource array before
                        // shuffling. This lets the upload report the original answer whatever
                        // order is shown: with offset 10, the third string keeps id 12 wherever it
                        // lands.
                        items.add(new Item(this, answerOffset + i,
                                stringArray[i]));
                    }

                    Collections.shuffle(items);
                    adapter = new SelectionAdapter(this, getActivity(), items);
                    listView.setAdapter(adapter);
                }
                // The submit field is only assigned in this branch, and the button starts disabled
                // until a radio answer is chosen.
                submitButton = (Button) view.findViewById(R.id.submit_button);
                submitButton.setEnabled(false);
                submitButton.setOnClickListener(this);

            } else {
                view = inflater.inflate(R.layout.fragment_feedback_comments, null);
                ListView listView = (ListView) view.findViewById(R.id.feedback_list);
                String[] stringArray = null;

                // Types 0 and 1 load the same answer array. Any other type leaves the array null,
                // so no adapter is created.
                if (feedbackType == 0) {
                    stringArray = getResources().getStringArray(R.array.feedback_answers);
                } else if (feedbackType == 1) {
                    stringArray = getResources().getStringArray(R.array.feedback_answers);
                }

                if (null != stringArray) {
                    List<Item> items =
                            new ArrayList<Item>();
                    for (int i = 0; i < stringArray.length; i++) {
                        items.add(new Item(this, stringArray[i]));
                    }

                    adapter = new SelectionAdapter(this, getActivity(), items);
                    listView.setAdapter(adapter);
                }
                ((Button) view.findViewById(R.id.cancel_button)).setOnClickListener(this);
                ((Button) view.findViewById(R.id.submit_button)).setOnClickListener(this);
            }
            counterView = (TextView) view.findViewById(R.id.char_counter);
            counterView.setText(
                    getString(R.string.characters_remaining, CHAR_COUNTER_LIMIT));

            commentEdit = (EditText) view.findViewById(R.id.comment_edit);
            commentEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(CHAR_COUNTER_LIMIT)});

            commentEdit.addTextChangedListener(this);
            headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
            commentsLayout = (LinearLayout) view.findViewById(R.id.comments_layout);
            footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
            // The comments area keeps its inflated parameters and gains a rule to sit below the
            // header. The footer gets a fixed height from dpToPixels and is placed between the
            // comments area and the bottom bar.
            RelativeLayout.LayoutParams commentsParams =
                    new RelativeLayout.LayoutParams(commentsLayout.getLayoutParams());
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
            // Hides the soft keyboard when the screen opens, so the layout starts in its
            // no-keyboard shape.
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing focus keeps the footer, which holds the comment box, from keeping focus when
        // the screen comes back.
        if (footerLayout != null)
            footerLayout.clearFocus();
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            if (v.getId() == R.id.cancel_button) {
                mLog.debug(logTag, "onClick called adding data collection for feedback cancel here");
                // Each level is checked for null, so the cancel choice is only recorded when a
                // collection and its value map exist; the exit happens either way.
                if (mDataCollectionWrapper != null
                        && mDataCollectionWrapper.getCollection() != null
                        && mDataCollectionWrapper.getCollection().getNpValues() != null) {
                    mDataCollectionWrapper.getCollection().getNpValues()
                            .putValue("MCT_FeedbackPage", "Cancel");
                }
                exitFeedback();
                // Written after exitFeedback has returned the result to the activity; 0 is the
                // status stored for a cancelled feedback.
                mPreferencesEndPoint.putInt("feedback_status", 0);
            } else if (v.getId() == R.id.submit_button) {
                // A new task is built for each tap. Its onPreExecute does the reporting and shows
                // the dialog, and onPostExecute leaves the screen.
                uploadTask = new FeedbackUploadTask(this, mLog);
                uploadTask.execute(new Void[0]);
            }
        }
    }

    // Returns the pixel height of the 110dp footer; the argument is not used.
    public final int dpToPixels(int dp) {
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
        // Shows the remaining count: after 40 typed characters it shows 210. The submit button is
        // enabled only when an answer is chosen and, if that answer is the "other" one, the
        // comment is not empty.
        counterView.setText(getString(R.string.characters_remaining,
                CHAR_COUNTER_LIMIT - commentEdit.getText().length()));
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
        // The spinner cannot be cancelled by the user; only dismissProgressDialog closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.show();
    }

    public final void dismissProgressDialog() {
        // Safe to call when no dialog is showing. Clearing the field makes a second call, such as
        // from onDetach after onPostExecute, do nothing.
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected final void exitFeedback() {
        FragmentActivity activity = getActivity();

        // Only activities implementing FragmentsReplaceableInterface are told to leave the screen;
        // with any other activity, or none, nothing happens.
        if (activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).returnResult(null);
        }
    }

    /**
     * Resizes the footer as the soft keyboard opens and closes. heightDiff, the root height minus
     * the bottom of the visible frame, serves as the keyboard height: with a 1600 px root and a
     * frame ending at 1000, it is 600, which takes the keyboard-open branch.
     */
    static class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        int layoutCount;
        View rootView;
        InAppFeedbackCommentsFragment fragment;

        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);

            int heightDiff = rootView.getRootView().getHeight() - rect.bottom;
            View footer = rootView.findViewById(R.id.footer_layout);
            View bottomBar = rootView.findViewById(R.id.bottom_bar);
            View counterLayout = rootView.findViewById(R.id.char_counter);
            View headerLayout = rootView.findViewById(R.id.title_layout);
            fragment.mLog.debug(InAppFeedbackCommentsFragment.logTag, "keypadHeight = " + heightDiff);
            // Counts every layout pass, so the closed-keyboard sizing is skipped on the first
            // three passes.
            layoutCount++;

            TypedArray styledAttributes = fragment.getContext().getTheme()
                    .obtainStyledAttributes(
                            new int[]{android.R.attr.actionBarSize});
            int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            // The styled attribute array must be recycled once the action bar size has been read.
            styledAttributes.recycle();
            int rootViewHeight = rootView.getRootView().getHeight();
            // Each pixel height, the action bar's size included, is turned into dp by dividing by
            // xdpi/160 and rounding. For example, at xdpi 320 a 1600
            // px root with no keyboard counts as 800.
            int commentsAreaHeight =
                    Math.round(rootViewHeight
                            / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                            / 160))
                            - Math.round(heightDiff
                            / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                            / 160))
                            - Math.round(bottomBar.getHeight()
                            / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                            / 160))
                            - Math.round(counterLayout.getHeight()
                            / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                            / 160))
                            - Math.round(headerLayout.getHeight()
                            / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                            / 160)) -
                            Math.round(mActionBarSize
                            / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                            / 160));

            // A gap of 200 px or less counts as keyboard closed, and only from the fourth layout pass
            // on. The result is multiplied by xdpi/160 to turn it back into pixels for the footer height.
            if (heightDiff <= 200 && layoutCount >= 4) {
                // The footer takes the height left over after subtracting the keyboard, bottom
                // bar, counter, title and action bar, so the comments area fills the free space.
                footer.getLayoutParams().height =
                        Math.round(commentsAreaHeight
                                *
                                (fragment.getContext().getResources()
                                        .getDisplayMetrics().xdpi / 160));
            } else {
                // With the keyboard open, the footer goes back to the fixed 110 dp height, and the
                // comments area gets the vertical margin from resources above and below.
                RelativeLayout.LayoutParams commentsParams =
                        new RelativeLayout.LayoutParams(
                                fragment.commentsLayout.getLayoutParams());
                RelativeLayout.LayoutParams footerParams =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                fragment.dpToPixels(110));

                commentsParams.addRule(RelativeLayout.BELOW, R.id.header_layout);
                int marginb = (int) fragment.getResources().getDimension(
                        R.dimen.comments_vertical_margin);
                commentsParams.setMargins(0, marginb, 0, marginb);
                fragment.commentsLayout.setLayoutParams(commentsParams);

                footerParams.addRule(RelativeLayout.BELOW, R.id.comments_layout);
                footerParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
                fragment.footerLayout.setLayoutParams(footerParams);
                fragment.headerLayout.setAlpha(1.0f);
            }
        }
    }

    static class FeedbackUploadTask extends AsyncTask<Void, Void, Void> {
        final InAppFeedbackCommentsFragment fragment;

        FeedbackUploadTask(final InAppFeedbackCommentsFragment fragment, Log log) {
            super(log);
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            // No work is done here, so all reporting happens in onPreExecute and this method only
            // leads on to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The field is cleared after the dialog closes, so a later onAttach does not show the
            // dialog again.
            fragment.dismissProgressDialog();
            fragment.uploadTask = null;

            fragment.exitFeedback();
        }

        @Override
        protected void onPreExecute() {
            fragment.showProgressDialog();
            DataCollection dataCollection = null;
            // Types 0 and 3 use the current collection and set its feedback category; type 1 uses
            // the updated collection and leaves the category as it is.
            if (fragment.feedbackType == 0) {
                dataCollection = fragment.mDataCollectionWrapper.getCollection();
                dataCollection.getFeedback().setCategory("Complete");
            } else if (fragment.feedbackType == 1) {
                dataCollection = fragment.mDataCollectionWrapper.getUpdatedCollection();
            } else if (fragment.feedbackType == 3) {
                dataCollection = fragment.mDataCollectionWrapper.getCollection();
                dataCollection.getFeedback().setCategory("Cancel");
            } else {
                mLog.error(InAppFeedbackCommentsFragment.logTag, "Unknown feedback type: %d",
                        fragment.feedbackType);
            }

            Feedback feedback = dataCollection.getFeedback();
            try {
                feedback.setVersion(fragment.getActivity().getPackageManager().getPackageInfo(
                        fragment.getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                mLog.debugException(InAppFeedbackCommentsFragment.logTag, "Cannot retrieve version", e);
            }

            String sessionId = DataCollectorHandler.getAppSessionId();
            // A missing session id is sent as an empty string. The same id is set on the feedback
            // and on the merged collection's target.
            if (sessionId == null) {
                sessionId = "";
            }
            feedback.setSessionId(sessionId);

            String opco = fragment.getResources().getString(
                    R.string.feedback_opco);
            feedback.setOpco(opco);
            feedback.setOrigin("target");
            feedback.setXmlVersion("1.0");

            StringBuffer answers = new StringBuffer();
            for (int i = 0; i < fragment.adapter.getCount(); i++) {
                Item item =
                        (Item) fragment.adapter.getItem(i);
                if (fragment.feedbackType == 3) {
                    // Each item adds a token of "0", the answer id and T or F. For type 3 the
                    // item's own id is used; otherwise offset plus list position is used. With
                    // offset 10 and shuffled radio ids 12, 10, 11 where 10 is chosen, the result
                    // is 012F010T011F.
                    answers.append(String.format("0%d%s", item.getAnswerId(),
                            item.isSelected() ? "T" : "F"));
                } else {
                    answers.append(String.format("0%d%s", fragment.answerOffset + i,
                            item.isSelected() ? "T" : "F"));
                }
            }
            mLog.debug(InAppFeedbackCommentsFragment.logTag, "answers: %s", answers);

            feedback.setAnswers(answers.toString());
            feedback.setComments(fragment.commentEdit.getText().toString());
            dataCollection.setOpco(opco);

            int appDurationFromStart =

                    (int) (System.currentTimeMillis() - fragment.startTime) / 1000;
            feedback.putInt(

                    "survey_app_exit_time",
                    appDurationFromStart);
            // The merged collection is built after the feedback is filled in, so it contains the
            // answers, comments, version and session id set above.
            fragment.mergedCollection = new MergedCollection(dataCollection);

            fragment.mergedCollection.getTarget().setSessionId(sessionId);

            Date endDate = new Date();

            fragment.mLog.debug(InAppFeedbackCommentsFragment.logTag,
                    "uploading Feedback data Collection.local end_date="
                            +
                            "%s", endDate);

            String appName = fragment.getString(
                    R.string.feedback_app_name);
            String newAccountMessage = fragment.getString(
                    R.string.feedback_new_account_message);
            String existingAccountMessage = fragment.getString(
                    R.string.feedback_existing_account_message);
            // The transfer end and upload date are set on the current collection's application
            // data, whichever collection the feedback itself came from.
            fragment.mDataCollectionWrapper.getCollection().getApplication().setTransferEnd(
                    endDate);
            fragment.mDataCollectionWrapper.getCollection().getApplication()
                    .setUploadDate(new Date());

            // The handler receives both the current and the updated collections along with the
            // resource strings, but only the merged collection is passed to reportFeedback.
            DataCollectorHandler dataCollectorHandler = new DataCollectorHandler(fragment.mLog, "",
                    opco, fragment.mDataCollectionWrapper.getCollection(),
                    fragment.mDataCollectionWrapper.getUpdatedCollection(),
                    fragment.getActivity(), appName, existingAccountMessage,
                    newAccountMessage, fragment.mInstrumentationManager,
                    fragment.mUncaughtExceptionHelper);
            dataCollectorHandler.reportFeedback(fragment.mergedCollection);
        }
    }

    static class Item {
        private boolean selected;
        final InAppFeedbackCommentsFragment fragment;
        private int answerId;
        private String text;

        /**
         * Items built with this constructor keep answerId at 0, because the checkbox upload
         * encodes offset plus position instead.
         */
        public Item(InAppFeedbackCommentsFragment fragment, String text) {
            this.fragment = fragment;
            this.text = text;
        }

        public Item(InAppFeedbackCommentsFragment fragment, int answerId, String text) {
            this.fragment = fragment;
            this.answerId = answerId;
            this.text = text;
        }

        public final String getText() {
            return text;
        }

        public final boolean isSelected() {
            return selected;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        public final int getAnswerId() {
            return answerId;
        }
    }

    static class SelectionAdapter extends BaseAdapter {
        boolean otherTextRequired = false;
        boolean answered = false;
        private final LayoutInflater inflater;

        final List<Item> items;
        final InAppFeedbackCommentsFragment fragment;

        public SelectionAdapter(
                final InAppFeedbackCommentsFragment fragment,
                Context context, List<Item> items) {
            this.fragment = fragment;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are found by position through the view tags.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);
            // Each call inflates a new row and ignores convertView. The fragment's single holder
            // is replaced each time, so it only refers to the last row built.
            fragment.viewHolder = null;
            fragment.viewHolder = new ViewHolder();
            if (fragment.feedbackType == 3) {

                convertView = inflater.inflate(R.layout.feedback_radio_item, null, false);

                convertView.setClickable(true);
                fragment.viewHolder.label = (TextView) convertView.findViewById(R.id.item_label);
                fragment.viewHolder.radioButton = (MctRadioButton) convertView.findViewById(R.id.item_button);

                // The position tag is what RadioRowClickListener reads to find the tapped item.
                convertView.setTag(position);

                fragment.viewHolder.label.setText(item.getText());
                fragment.viewHolder.radioButton.setChecked(item.isSelected());
                fragment.viewHolder.radioButton.setTag(position);
                convertView.setOnClickListener(new RadioRowClickListener(this));
            } else {
                convertView = inflater.inflate(R.layout.feedback_checkbox_item, null, false);
                fragment.viewHolder.label = (TextView) convertView.findViewById(R.id.item_label);
                fragment.viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_button);
                fragment.viewHolder.checkBox
                        .setButtonDrawable(R.drawable.checkbox_button);
                fragment.viewHolder.label.setText(item.getText());

                convertView.setTag(position);

                // Checkbox rows are set checked from item.isSelected() before the listener is
                // attached, so a rebuilt row shows the item's current selection.
                fragment.viewHolder.checkBox.setChecked(item.isSelected());
                fragment.viewHolder.checkBox
                        .setOnCheckedChangeListener(new CheckBoxChangeListener(this, position));
            }
            return convertView;
        }

        public final boolean isOtherTextRequired() {
            return otherTextRequired;
        }

        public final boolean isAnswered() {
            return answered;
        }

        static class RadioRowClickListener implements View.OnClickListener {
            final SelectionAdapter adapter;

            RadioRowClickListener(
                    final SelectionAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {
                Integer tag = (Integer) v.getTag();

                // The tapped item becomes the only selected one, so the radio list holds at most
                // one answer.
                Item item = adapter.items.get(tag);
                for (int j = 0; j < adapter.items.size(); j++) {
                    if (j != tag.intValue()) {
                        adapter.items.get(j).setSelected(false);
                    } else {
                        adapter.items.get(j).setSelected(true);
                    }
                }

                adapter.answered = true;
                // The "other" answer is matched by its text, case-insensitively. Choosing it
                // requires a comment before submit is enabled, and choosing any other answer
                // clears that requirement.
                if (adapter.fragment.getString(R.string.feedback_other_answer).equalsIgnoreCase(
                        item.getText())) {
                    if (item.isSelected()) {
                        if (adapter.fragment.commentEdit.getText().length() == 0) {
                            adapter.fragment.submitButton.setEnabled(false);
                        } else {
                            adapter.fragment.submitButton.setEnabled(true);
                        }
                        adapter.otherTextRequired = true;
                    }
                } else {
                    if (item.isSelected()) {
                        adapter.fragment.submitButton.setEnabled(true);
                        adapter.otherTextRequired = false;
                    }
                }
                // Redrawing the list makes each radio button show its item's new selection,
                // because getView sets the checked state from the item.
                adapter.notifyDataSetChanged();
            }
        }

        static class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {
            final SelectionAdapter adapter;
            final int position;

            CheckBoxChangeListener(
                    final SelectionAdapter adapter,
                    int pos) {
                this.adapter = adapter;
                position = pos;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the checkbox state in the item at the captured position so the upload can
                // read it. This listener does not change the answered flag.
                adapter.items.get(position).setSelected(buttonView.isChecked());
            }
        }
    }

    static class ViewHolder {
        protected CheckBox checkBox;
        protected TextView label;
        protected MctRadioButton radioButton;
    }
}
