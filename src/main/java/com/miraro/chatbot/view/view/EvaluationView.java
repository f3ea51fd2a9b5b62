/*
 * Renders a chat message that asks the user to rate the conversation with stars, optionally tick
 * up to ten predefined feedback tags and type a suggestion, then sends the result through
 * whichever chat host, activity or fragment, ChatServiceActivity currently holds. init pulls the
 * shared EvaluationInfo from the ElvaServiceController singleton, binds the views and fills one
 * CheckedTextView slot per feedback detail. process must run after init because it reads the
 * fields init sets. It decides from the star index and comment status stored on the ChatMsg
 * whether to show an interactive rating or a read-only result. Tag taps go through the outer
 * onClick, which keeps feedbackMap in step with the checked slots, while the inner
 * EvaluationListener owns the chosen star count and performs the submit. feedbackMap and the
 * feedback_id fields are the state shared between slot filling, tag toggling and submission.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.EvaluationInfo.EvaluationDetail;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EvaluationView extends AbstractMsgView implements OnClickListener {
    /**
     * Shared evaluation config read from the controller in init. When it is null, both init and
     * process return early, so none of the view fields below are ever bound for this message.
     */
    private EvaluationInfo evaluationInfo;
    /**
     * Feedback options taken from evaluationInfo; the entry at position i is shown in slot i+1 of
     * the ten CheckedTextViews. The empty initial list is replaced in init and may become null if
     * getDetails returns null, which every size check below guards against.
     */
    private List<EvaluationDetail> details = new ArrayList<EvaluationDetail>();
    /**
     * Currently checked tags, keyed by the slot's view id name, so checking a slot again
     * overwrites its entry rather than adding a second one. Its size decides whether submit is
     * enabled, and its values are serialized with CommonUtils.map2JsonArray when the rating is
     * sent.
     */
    private HashMap<String, EvaluationDetail> feedbackMap = new HashMap<String, EvaluationDetail>();

    /**
     * The rating bar is interactive until a rating is submitted and read-only afterwards.
     */
    private RatingBar ratingBar;
    /**
     * submitBtn sends the rating; rateBtn starts the store review and is made visible only in the
     * commented, high-rating branch of process.
     */
    private ImageButton submitBtn;
    private ImageButton rateBtn;
    private TextView intro;
    private TextView hatedTv;
    private TextView lovedTv;

    /**
     * Ten fixed tag slots. A slot only receives text and is made visible when the details list has
     * an entry at its position.
     */
    private CheckedTextView ctv_evaluation_suggest_one;
    private CheckedTextView ctv_evaluation_suggest_two;
    private CheckedTextView ctv_evaluation_suggest_three;
    private CheckedTextView ctv_evaluation_suggest_four;
    private CheckedTextView ctv_evaluation_suggest_five;
    private CheckedTextView ctv_evaluation_suggest_six;
    private CheckedTextView ctv_evaluation_suggest_seven;
    private CheckedTextView ctv_evaluation_suggest_eight;
    private CheckedTextView ctv_evaluation_suggest_nine;
    private CheckedTextView ctv_evaluation_suggest_ten;
    /**
     * Free-text suggestion, read as a string at submit time and sent together with the checked
     * tags.
     */
    private EditText et_evaluation_suggest;
    /**
     * Container for the tag slots and the text field; setStar shows it only while the chosen star
     * count is at or below evaluationInfo.getDetailStar().
     */
    private LinearLayout ll_evaluation_feedback;

    /**
     * Server id of the detail shown in each slot, copied into the EvaluationDetail built when that
     * slot is checked. A slot that was never filled keeps the int default of 0.
     */
    private int feedback_id_one;
    private int feedback_id_two;
    private int feedback_id_three;
    private int feedback_id_four;
    private int feedback_id_five;
    private int feedback_id_six;
    private int feedback_id_seven;
    private int feedback_id_eight;
    private int feedback_id_nine;
    private int feedback_id_ten;

    /**
     * Passes the layout name to the base view, so every resource name resolved below must exist in
     * that layout.
     */
    public EvaluationView(Context context, ChatMsg msg) {
        super(context, msg, "ab__evaluation");
    }

    /**
     * Binds and fills the view in a fixed order: views must be found before listeners are attached
     * and before any text is set, otherwise the slot fields are still null when used.
     */
    @Override
    protected void init() {
        evaluationInfo = ElvaServiceController.getInstance().getEvaluationInfo();
        // Without evaluation config there is nothing to render; process makes the same check, so
        // the layout keeps whatever it declares by default.
        if (evaluationInfo == null)
            return;
        // Replaces the field initializer's empty list with the server-provided list.
        details = evaluationInfo.getDetails();
        initLayoutView();
        initControlView();
        initShowNeedFeedbackText();
    }

    /**
     * Resolves every view by its resource name through ResUtils instead of a compiled id constant,
     * so the strings here must match the ids declared in the layout this view inflates.
     */
    private void initLayoutView() {
        intro = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation"));
        hatedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_hated"));
        lovedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_loved"));

        ratingBar = (RatingBar) layout.findViewById(ResUtils.getId(context, "id", "ratingBar1"));
        submitBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "rl_btn_evaluation"));
        rateBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "rl_btn_store_review"));

        // Panel holding the tag slots and the suggestion field; its visibility is driven by the
        // star count in setStar and by the submitted state in process.
        ll_evaluation_feedback = (LinearLayout) layout.findViewById(ResUtils.getId(context, "id", "ll_evaluation_feedback"));

        ctv_evaluation_suggest_one = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_one"));
        ctv_evaluation_suggest_two = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_two"));
        ctv_evaluation_suggest_three = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_three"));
        ctv_evaluation_suggest_four = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_four"));
        ctv_evaluation_suggest_five = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_five"));
        ctv_evaluation_suggest_six = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_six"));
        ctv_evaluation_suggest_seven = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_seven"));
        ctv_evaluation_suggest_eight = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_eight"));
        ctv_evaluation_suggest_nine = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_nine"));
        ctv_evaluation_suggest_ten = (CheckedTextView) layout.findViewById(ResUtils.getId(context, "id",
                "ctv_evaluation_suggest_ten"));

        // The suggestion field has no listener; its text is only read when submitting.
        et_evaluation_suggest = (EditText) layout.findViewById(ResUtils.getId(context, "id", "et_evaluation_suggest"));
    }

    /**
     * All ten slots share the outer onClick, which tells them apart by comparing resolved ids, so
     * a new slot needs both a listener here and a branch there.
     */
    private void initControlView() {
        ctv_evaluation_suggest_one.setOnClickListener(this);
        ctv_evaluation_suggest_two.setOnClickListener(this);
        ctv_evaluation_suggest_three.setOnClickListener(this);
        ctv_evaluation_suggest_four.setOnClickListener(this);
        ctv_evaluation_suggest_five.setOnClickListener(this);
        ctv_evaluation_suggest_six.setOnClickListener(this);
        ctv_evaluation_suggest_seven.setOnClickListener(this);
        ctv_evaluation_suggest_eight.setOnClickListener(this);
        ctv_evaluation_suggest_nine.setOnClickListener(this);
        ctv_evaluation_suggest_ten.setOnClickListener(this);
    }

    /**
     * Header texts are always set, even when there are no details; slot filling is skipped for a
     * null or empty list.
     */
    private void initShowNeedFeedbackText() {
        intro.setText(evaluationInfo.getTip());
        hatedTv.setText(evaluationInfo.getDisLike());
        lovedTv.setText(evaluationInfo.getLike());
        if (details != null && details.size() > 0) {
            showNeedFeedbackText(details.size());
        }
    }

    /**
     * Dispatches on the number of details, e.g. three details run showNeedFeedbackTextThree, which
     * fills slots one to three. A count above ten falls into the default branch, so no slot is
     * filled at all, not even the first ten.
     */
    private void showNeedFeedbackText(int count) {
        switch (count) {
            case 1:
                showNeedFeedbackTextOne();
                break;
            case 2:
                showNeedFeedbackTextTwo();
                break;
            case 3:
                showNeedFeedbackTextThree();
                break;
            case 4:
                showNeedFeedbackTextFour();
                break;
            case 5:
                showNeedFeedbackTextFive();
                break;
            case 6:
                showNeedFeedbackTextSix();
                break;
            case 7:
                showNeedFeedbackTextSeven();
                break;
            case 8:
                showNeedFeedbackTextEight();
                break;
            case 9:
                showNeedFeedbackTextNine();
                break;
            case 10:
                showNeedFeedbackTextTen();
                break;
            default:
                break;
        }
    }

    /**
     * Only reached with exactly one detail, so the loop calls setShowEvaluationTextOne once for
     * index 0.
     */
    private void showNeedFeedbackTextOne() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                setShowEvaluationTextOne(details.get(i));
            }
        }
    }

    /**
     * Each showNeedFeedbackTextN variant walks the whole list and maps index i to slot i+1 through
     * its switch. Because N equals the list size, every index has a case and the default branch is
     * never hit.
     */
    private void showNeedFeedbackTextTwo() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Three details: indexes 0, 1 and 2 fill slots one, two and three.
     */
    private void showNeedFeedbackTextThree() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Four details fill slots one to four; the slots above stay untouched.
     */
    private void showNeedFeedbackTextFour() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Five details fill slots one to five in list order.
     */
    private void showNeedFeedbackTextFive() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Six details fill slots one to six in list order.
     */
    private void showNeedFeedbackTextSix() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Seven details fill slots one to seven, index 6 going to slot seven.
     */
    private void showNeedFeedbackTextSeven() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Eight details fill slots one to eight, index 7 going to slot eight.
     */
    private void showNeedFeedbackTextEight() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    case 7:
                        setShowEvaluationTextEight(detail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Nine details fill slots one to nine, index 8 going to slot nine.
     */
    private void showNeedFeedbackTextNine() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    case 7:
                        setShowEvaluationTextEight(detail);
                        break;
                    case 8:
                        setShowEvaluationTextNine(detail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ten details, the largest count handled, fill every slot, index 9 going to slot ten.
     */
    private void showNeedFeedbackTextTen() {
        if (details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                EvaluationDetail detail = details.get(i);
                switch (i) {
                    case 0:
                        setShowEvaluationTextOne(detail);
                        break;
                    case 1:
                        setShowEvaluationTextTwo(detail);
                        break;
                    case 2:
                        setShowEvaluationTextThree(detail);
                        break;
                    case 3:
                        setShowEvaluationTextFour(detail);
                        break;
                    case 4:
                        setShowEvaluationTextFive(detail);
                        break;
                    case 5:
                        setShowEvaluationTextSix(detail);
                        break;
                    case 6:
                        setShowEvaluationTextSeven(detail);
                        break;
                    case 7:
                        setShowEvaluationTextEight(detail);
                        break;
                    case 8:
                        setShowEvaluationTextNine(detail);
                        break;
                    case 9:
                        setShowEvaluationTextTen(detail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records the detail's id for slot one, makes the slot visible and shows the detail's message.
     * setClickTextOne later reads both the id and the displayed text when the user checks the
     * slot; the other setShowEvaluationText methods do the same for their own slot and id field.
     */
    private void setShowEvaluationTextOne(EvaluationDetail detail) {
        feedback_id_one = detail.getId();
        ctv_evaluation_suggest_one.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_one.setText(detail.getMsg());
    }

    /**
     * Slot two: the id goes to feedback_id_two, which setClickTextTwo reads.
     */
    private void setShowEvaluationTextTwo(EvaluationDetail detail) {
        feedback_id_two = detail.getId();
        ctv_evaluation_suggest_two.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_two.setText(detail.getMsg());
    }

    private void setShowEvaluationTextThree(EvaluationDetail detail) {
        feedback_id_three = detail.getId();
        ctv_evaluation_suggest_three.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_three.setText(detail.getMsg());
    }

    private void setShowEvaluationTextFour(EvaluationDetail detail) {
        feedback_id_four = detail.getId();
        ctv_evaluation_suggest_four.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_four.setText(detail.getMsg());
    }

    private void setShowEvaluationTextFive(EvaluationDetail detail) {
        feedback_id_five = detail.getId();
        ctv_evaluation_suggest_five.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_five.setText(detail.getMsg());
    }

    private void setShowEvaluationTextSix(EvaluationDetail detail) {
        feedback_id_six = detail.getId();
        ctv_evaluation_suggest_six.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_six.setText(detail.getMsg());
    }

    private void setShowEvaluationTextSeven(EvaluationDetail detail) {
        feedback_id_seven = detail.getId();
        ctv_evaluation_suggest_seven.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_seven.setText(detail.getMsg());
    }

    private void setShowEvaluationTextEight(EvaluationDetail detail) {
        feedback_id_eight = detail.getId();
        ctv_evaluation_suggest_eight.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_eight.setText(detail.getMsg());
    }

    private void setShowEvaluationTextNine(EvaluationDetail detail) {
        feedback_id_nine = detail.getId();
        ctv_evaluation_suggest_nine.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_nine.setText(detail.getMsg());
    }

    /**
     * Slot ten, filled only when exactly ten details are present.
     */
    private void setShowEvaluationTextTen(EvaluationDetail detail) {
        feedback_id_ten = detail.getId();
        ctv_evaluation_suggest_ten.setVisibility(View.VISIBLE);
        ctv_evaluation_suggest_ten.setText(detail.getMsg());
    }

    /**
     * Chooses between the read-only and the interactive state from the star index stored on the
     * message, so a message that was already rated keeps its rating when it is rendered again
     * instead of asking a second time.
     */
    @Override
    protected void process() {
        if (evaluationInfo == null)
            return;
        // A positive star index means a rating was submitted earlier: lock the bar, hide the store
        // button until the comment branch below may show it, and restore the stored rating.
        if (msg.getStarIndex() > 0) {
            ratingBar.setIsIndicator(true);
            rateBtn.setVisibility(View.GONE);
            ratingBar.setRating(msg.getStarIndex());
            // chooseId stays 0 when no tag was picked at submit time, so in that case the feedback
            // panel is hidden.
            if (msg.getChooseId() == 0) {
                ll_evaluation_feedback.setVisibility(View.GONE);
            }
        } else {
            // Hidden first on purpose: the EvaluationListener constructor calls setStar, which
            // shows the panel again if the default star is at or below the detail threshold.
            ll_evaluation_feedback.setVisibility(View.GONE);
            // The listener is constructed before it is registered, so the setRating call in its
            // constructor cannot reach its own onRatingChanged; the constructor calls setStar
            // directly instead.
            EvaluationListener listener = new EvaluationListener();
            submitBtn.setOnClickListener(listener);
            ratingBar.setOnRatingBarChangeListener(listener);
            // While an unrated evaluation is on screen, the bottom area of each present host is
            // turned off; EvaluationListener.onClick turns it back on after submission.
            ChatMainActivity chatMainActivity = ChatServiceActivity.getChatActivity();
            if (chatMainActivity != null) {
                chatMainActivity.setBottomArena(false);
            }

            ChatMainFragment chatMainFragment = ChatServiceActivity.getChatFragment();
            if (chatMainFragment != null) {
                chatMainFragment.setBottomArena(false);
            }
        }
        // Evaluation already commented: show the feedback result and, for top ratings, the store review prompt
        if (msg.getCommentStatus() == 2 && 1 == msg.getFeedbackFlag()) {
            // Hiding the panel and the submit button leaves only the rating and the result text;
            // for status 2 with flag 1 the stored feedback string is shown in black at 14 sp.
            ll_evaluation_feedback.setVisibility(View.GONE);
            RelativeLayout msg_critic_result = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_critic_result2"));
            TextView tv_critic_result = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_result2"));
            msg_critic_result.setVisibility(View.VISIBLE);
            tv_critic_result.setTextColor(Color.BLACK);
            tv_critic_result.setTextSize(14);
            tv_critic_result.setText(msg.getFeedbackStr());
            submitBtn.setVisibility(View.GONE);

            // With whole star counts only a rating of 5 or more passes starIndex > 4, and the
            // controller flag can still suppress the prompt.
            if (msg.getStarIndex() > 4 && ElvaServiceController.getInstance().isStoreReviewNeed()) {
                RelativeLayout msg_store_review = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id","ab__msg_store_review"));
                TextView store_review = (TextView) layout.findViewById(ResUtils.getId(context, "id","ab__store_review"));
                msg_store_review.setVisibility(View.VISIBLE);
                store_review.setTextColor(Color.BLACK);
                store_review.setTextSize(14);
                store_review.setText(msg.getStoreRateStr());
                rateBtn.setVisibility(View.VISIBLE);
                // Each call to process attaches a new listener; setOnClickListener replaces any
                // earlier one.
                StoreReviewListener storelistener = new StoreReviewListener();
                rateBtn.setOnClickListener(storelistener);
            }
        }
    }

    /**
     * Holds the star count being chosen and performs the submission. It serves both as the rating
     * bar's change listener and as the submit button's click listener, so star is shared between
     * the two callbacks.
     */
    class EvaluationListener implements OnRatingBarChangeListener, OnClickListener {
        /**
         * Whole stars chosen so far; chooseId is the single tag id written back onto the message
         * at submit.
         */
        private int  star;
        private int chooseId;

        public EvaluationListener() {
            // evaluateStar is read from the controller; any value below 1, including 0, falls back
            // to 5, e.g. 0 gives 5 while 3 stays 3.
            int starIndex =  ElvaServiceController.getInstance().evaluateStar;
            if(starIndex < 1) {
                star = 5;
            } else {
                star = starIndex;
            }
            // Sets the bar to the starting value and then applies the matching panel and button
            // state, since no change callback fires for this call.
            ratingBar.setRating(star);
            setStar();
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        	// The float rating is truncated, e.g. 3.5 becomes 3, so setStar only ever sees whole
        	// numbers.
        	star = (int) rating;
            setStar();
        }

        /**
         * Maps the star count to panel and button state. Example with getDetailStar() returning 3:
         * star 2 shows the panel and leaves submit disabled until a tag is checked, star 4 hides
         * the panel and enables submit at once, and star 0 hides both and returns before the
         * scroll.
         */
        private void setStar() {
            if (star == 0) {
                ll_evaluation_feedback.setVisibility(View.GONE);
                submitBtn.setVisibility(View.GONE);
                return;
            } else if (star <= evaluationInfo.getDetailStar()) {
                ll_evaluation_feedback.setVisibility(View.VISIBLE);
                // Disabling first and then refreshing leaves submit enabled only when feedbackMap
                // already holds a tag from an earlier pick.
                setDisClickableSubmitBtn();
                refreshSubmitBtnStatus();
            } else {
                ll_evaluation_feedback.setVisibility(View.GONE);
                setClickableSubmitBtn();
            }
            // Needed because star 0 hides the button; any later non-zero star brings it back.
            if (submitBtn.getVisibility()!= View.VISIBLE) {
                submitBtn.setVisibility(View.VISIBLE);
            }
            // Scrolls each present host's message list to its last row so the newly shown panel or
            // button stays in view; activity and fragment are checked separately, so both scroll
            // if both exist.
            if (ChatServiceActivity.getChatActivity() != null) {
                ListView msgListView = ChatServiceActivity.getChatActivity().msgListView;
                msgListView.setSelection(msgListView.getCount() - 1);
            }
            if (ChatServiceActivity.getChatFragment() != null) {
                ListView msgListView = ChatServiceActivity.getChatFragment().msgListView;
                msgListView.setSelection(msgListView.getCount() - 1);
            }
        }

        /**
         * Submits the rating. Only one tag id is kept on the message: the first non-null value met
         * while iterating the HashMap, whose order is not defined, so with several tags checked
         * any of them may be stored, while all of them still go to sendEvaluation. With no tags,
         * chooseId keeps its previous value, which is 0 on a fresh listener.
         */
        @Override
        public void onClick(View v) {
           for(EvaluationDetail detail : feedbackMap.values()) {
               if(detail != null) {
                   chooseId = detail.getId();
                   break;
               }
           }
            // Locking the bar and writing star and chooseId onto the message is what makes a later
            // process call take the read-only branch.
            ratingBar.setIsIndicator(true);
            msg.setStarIndex(star);
            msg.setChooseId(chooseId);
            // The evaluation goes out through every present host, activity first, then fragment,
            // each with its own serialization of the same map and the current suggestion text;
            // setBottomArena(true) restores the input area that process turned off.
            if (ChatServiceActivity.getChatActivity() != null ) {
            	  ChatServiceActivity.getChatActivity().sendEvaluation(star, CommonUtils.map2JsonArray(feedbackMap), et_evaluation_suggest.getText().toString());
                  ChatServiceActivity.getChatActivity().setBottomArena(true);
            }
            if (ChatServiceActivity.getChatFragment() != null ) {
                ChatServiceActivity.getChatFragment().sendEvaluation(star, CommonUtils.map2JsonArray(feedbackMap), et_evaluation_suggest.getText().toString());
                ChatServiceActivity.getChatFragment().setBottomArena(true);
            }
        }
    }

    /**
     * Handles taps on the tag slots by comparing the clicked view's id with each slot's resolved
     * id; an id matching no slot only refreshes the submit button. The refresh runs after the
     * toggle so the button reflects the new map size.
     */
    @Override
    public void onClick(View viewId) {
        int clickId = viewId.getId();
        if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_one")) {
            setClickTextOne();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_two")) {
            setClickTextTwo();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_three")) {
            setClickTextThree();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_four")) {
            setClickTextFour();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_five")) {
            setClickTextFive();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_six")) {
            setClickTextSix();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_seven")) {
            setClickTextSeven();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_eight")) {
            setClickTextEight();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_nine")) {
            setClickTextNine();
        } else if (clickId == ResUtils.getId(context, "id", "ctv_evaluation_suggest_ten")) {
            setClickTextTen();
        }
        refreshSubmitBtnStatus();
    }

    /**
     * Toggles slot one. Checking marks it red and stores a fresh EvaluationDetail with the slot's
     * server id and displayed text under the slot's name; unchecking turns it black and removes
     * that key. The nine other setClickText methods follow the same pattern with their own slot,
     * id field and key.
     */
    private void setClickTextOne() {
        boolean isChecked = ctv_evaluation_suggest_one.isChecked();
        // The text comes from the view, which setShowEvaluationTextOne filled from the detail,
        // rather than from the details list.
        String msg = ctv_evaluation_suggest_one.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_one.setChecked(true);
            ctv_evaluation_suggest_one.setTextColor(Color.RED);
            ctv_evaluation_suggest_one.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_one);
            detail.setMsg(msg);
            // The key must be the same string used in remove below, or unchecking would leave a
            // stale tag in the submitted map.
            feedbackMap.put("ctv_evaluation_suggest_one", detail);
          
        } else {
            ctv_evaluation_suggest_one.setChecked(false);
            ctv_evaluation_suggest_one.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_one.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_one");
        }
    }

    /**
     * Same toggle for slot two, using feedback_id_two and its own key for both put and remove.
     */
    private void setClickTextTwo() {
        boolean isChecked = ctv_evaluation_suggest_two.isChecked();
        String msg = ctv_evaluation_suggest_two.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_two.setChecked(true);
            ctv_evaluation_suggest_two.setTextColor(Color.RED);
            ctv_evaluation_suggest_two.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_two);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_two", detail);
          
        } else {
            ctv_evaluation_suggest_two.setChecked(false);
            ctv_evaluation_suggest_two.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_two.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_two");
        }
    }

    /**
     * Same toggle for slot three, using feedback_id_three.
     */
    private void setClickTextThree() {
        boolean isChecked = ctv_evaluation_suggest_three.isChecked();
        String msg = ctv_evaluation_suggest_three.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_three.setChecked(true);
            ctv_evaluation_suggest_three.setTextColor(Color.RED);
            ctv_evaluation_suggest_three.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_three);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_three", detail);
          
        } else {
            ctv_evaluation_suggest_three.setChecked(false);
            ctv_evaluation_suggest_three.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_three.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_three");
        }
    }

    /**
     * Same toggle for slot four, using feedback_id_four.
     */
    private void setClickTextFour() {
        boolean isChecked = ctv_evaluation_suggest_four.isChecked();
        String msg = ctv_evaluation_suggest_four.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_four.setChecked(true);
            ctv_evaluation_suggest_four.setTextColor(Color.RED);
            ctv_evaluation_suggest_four.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_four);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_four", detail);
         
        } else {
            ctv_evaluation_suggest_four.setChecked(false);
            ctv_evaluation_suggest_four.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_four.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_four");
        }
    }

    /**
     * Same toggle for slot five, using feedback_id_five.
     */
    private void setClickTextFive() {
        boolean isChecked = ctv_evaluation_suggest_five.isChecked();
        String msg = ctv_evaluation_suggest_five.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_five.setChecked(true);
            ctv_evaluation_suggest_five.setTextColor(Color.RED);
            ctv_evaluation_suggest_five.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_five);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_five", detail);
          
        } else {
            ctv_evaluation_suggest_five.setChecked(false);
            ctv_evaluation_suggest_five.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_five.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_five");
        }
    }

    /**
     * Same toggle for slot six, using feedback_id_six.
     */
    private void setClickTextSix() {
        boolean isChecked = ctv_evaluation_suggest_six.isChecked();
        String msg = ctv_evaluation_suggest_six.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_six.setChecked(true);
            ctv_evaluation_suggest_six.setTextColor(Color.RED);
            ctv_evaluation_suggest_six.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_six);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_six", detail);
          
        } else {
            ctv_evaluation_suggest_six.setChecked(false);
            ctv_evaluation_suggest_six.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_six.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_six");
        }
    }

    /**
     * Same toggle for slot seven, using feedback_id_seven.
     */
    private void setClickTextSeven() {
        boolean isChecked = ctv_evaluation_suggest_seven.isChecked();
        String msg = ctv_evaluation_suggest_seven.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_seven.setChecked(true);
            ctv_evaluation_suggest_seven.setTextColor(Color.RED);
            ctv_evaluation_suggest_seven.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_seven);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_seven", detail);
          
        } else {
            ctv_evaluation_suggest_seven.setChecked(false);
            ctv_evaluation_suggest_seven.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_seven.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_seven");
        }
    }

    /**
     * Same toggle for slot eight, using feedback_id_eight.
     */
    private void setClickTextEight() {
        boolean isChecked = ctv_evaluation_suggest_eight.isChecked();
        String msg = ctv_evaluation_suggest_eight.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_eight.setChecked(true);
            ctv_evaluation_suggest_eight.setTextColor(Color.RED);
            ctv_evaluation_suggest_eight.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_eight);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_eight", detail);
          
        } else {
            ctv_evaluation_suggest_eight.setChecked(false);
            ctv_evaluation_suggest_eight.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_eight.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_eight");
        }
    }

    /**
     * Same toggle for slot nine, using feedback_id_nine.
     */
    private void setClickTextNine() {
        boolean isChecked = ctv_evaluation_suggest_nine.isChecked();
        String msg = ctv_evaluation_suggest_nine.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_nine.setChecked(true);
            ctv_evaluation_suggest_nine.setTextColor(Color.RED);
            ctv_evaluation_suggest_nine.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_nine);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_nine", detail);
           
        } else {
            ctv_evaluation_suggest_nine.setChecked(false);
            ctv_evaluation_suggest_nine.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_nine.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_nine");
        }
    }

    /**
     * Same toggle for slot ten, using feedback_id_ten; the checked state of the view, not the map,
     * decides which branch runs.
     */
    private void setClickTextTen() {
        boolean isChecked = ctv_evaluation_suggest_ten.isChecked();
        String msg = ctv_evaluation_suggest_ten.getText().toString();
        if (!isChecked) {
            ctv_evaluation_suggest_ten.setChecked(true);
            ctv_evaluation_suggest_ten.setTextColor(Color.RED);
            ctv_evaluation_suggest_ten.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_red_shape"));
            EvaluationDetail detail = new EvaluationDetail();
            detail.setId(feedback_id_ten);
            detail.setMsg(msg);
            feedbackMap.put("ctv_evaluation_suggest_ten", detail);
           
        } else {
            ctv_evaluation_suggest_ten.setChecked(false);
            ctv_evaluation_suggest_ten.setTextColor(Color.BLACK);
            ctv_evaluation_suggest_ten.setBackgroundResource(ResUtils.getId(context, "drawable", "ab_btn_black_shape"));
            feedbackMap.remove("ctv_evaluation_suggest_ten");
        }
    }

    /**
     * Enables submit whenever at least one tag is checked, regardless of the current star; e.g.
     * one checked tag gives size 1 and an enabled button, and unchecking it gives size 0 and
     * disables it again.
     */
    private void refreshSubmitBtnStatus() {
        if (feedbackMap.size() > 0) {
            setClickableSubmitBtn();
        } else {
            setDisClickableSubmitBtn();
        }
    }

    /**
     * Alpha 255 draws the background fully opaque to match the enabled state.
     */
    private void setClickableSubmitBtn() {
        submitBtn.setEnabled(true);
        submitBtn.getBackground().setAlpha(255);
    }

    /**
     * Alpha 80 of 255, about 31 percent opacity, only marks the disabled look; setEnabled(false)
     * is what blocks clicks.
     */
    private void setDisClickableSubmitBtn() {
        submitBtn.setEnabled(false);
        submitBtn.getBackground().setAlpha(80);
    }
    
  /*
   * Hides the rate button and triggers the store review flow
   */
    class StoreReviewListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Hiding the button first keeps a second tap from starting another review request.
            rateBtn.setVisibility(View.GONE);
            // Each present host triggers the review: the activity directly, the fragment through
            // its attached activity, which is skipped when getActivity returns null for a detached
            // fragment.
            if(ChatServiceActivity.getChatActivity()!= null) {
                ABMobileUtil.triggerStoreReview(ChatServiceActivity.getChatActivity());
            }

            if(ChatServiceActivity.getChatFragment()!= null) {
                Activity activity = ChatServiceActivity.getChatFragment().getActivity();
                if(activity != null) {
                    ABMobileUtil.triggerStoreReview(activity);
                }
            }
        }
    }
}
