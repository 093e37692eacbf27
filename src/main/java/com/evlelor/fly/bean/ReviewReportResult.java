/*
 * A reply type with no setters or constructors, so its fields can only be filled by reflection, by
 * field name. A key absent from the reply leaves its field null, lists included.
 */
package com.evlelor.fly.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of submitReview: one report per source and the batch code of the review.
 */
public class ReviewReportResult {
    private String reviewBatchCode;
    private List<ReviewReport> reviewReportLists;
    private String reviewFeedback;

    public String getReviewBatchCode() {
        return reviewBatchCode;
    }

    public List<ReviewReport> getReviewReportLists() {
        return reviewReportLists;
    }

    public String getReviewFeedback() {
        return reviewFeedback;
    }

    public static class ReviewReport {
        private String sourceName;
        /**
         * The counts and the score arrive as strings, so a caller must parse them before doing any
         * arithmetic.
         */
        private String questionTotal;
        private String correctCount;
        private String score;
        /**
         * Ids of the answer logs that were wrong. This may be null when the reply omits it.
         */
        private ArrayList<Integer> wrongAnswerLogIds;

        public String getSourceName() {
            return sourceName;
        }

        public String getQuestionTotal() {
            return questionTotal;
        }

        public String getCorrectCount() {
            return correctCount;
        }

        public String getScore() {
            return score;
        }

        public ArrayList<Integer> getWrongAnswerLogIds() {
            return wrongAnswerLogIds;
        }
    }
}
