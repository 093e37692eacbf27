/*
 * Holds a nested, mutable tree of plain values for one evaluation report: an envelope with code,
 * count and message wraps one DataDTO, which holds lists of AnswerDataDTO, ReviewDataDTO and
 * ThinkDataDTO plus single EvaluationDataDTO, HistoryDataDTO and CourseDataDTO objects. Every
 * class has only a getter and a setter per field, with no logic, validation or derived values, so
 * whatever fills the tree decides all of its content. Each numeric field is an Integer wrapper, so
 * one that is never set reads back as null rather than zero. The nested classes are static, so
 * each can be created on its own without an enclosing instance.
 */
package com.evlelor.fly.bean;

import java.util.List;

/**
 * No constructor is declared, so the implicit no-argument one leaves all four fields null until
 * their setters run.
 */
public class EvaluationReportBean {
    /**
     * Nothing here ties code or message to data: each is set independently, so data may be null or
     * filled whatever code holds.
     */
    private Integer code;
    /**
     * count is a separately stored value; it is not derived from, or updated with, any list size
     * or total inside data.
     */
    private Integer count;
    /**
     * A single DataDTO rather than a list; getData returns null until setData runs, so readers
     * should null-check it before reaching into the report.
     */
    private DataDTO data;
    private String message;

    /**
     * Returns an Integer; assigning it to an int unboxes it and throws NullPointerException when
     * code was never set.
     */
    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Report body. Counts, percentages and times are kept exactly as supplied: trueCount,
     * falseCount and totalCount are never reconciled, and trueP and timeLongSum are Strings with
     * no parsing, so any caller doing arithmetic must convert the text and cope with null or
     * non-numeric values itself.
     */
    public static class DataDTO {
        /**
         * The setter stores the caller's List reference and the getter returns that same
         * reference, so a change made through either side is seen by the other; a null list stays
         * null instead of becoming empty. The same holds for reviewData and thinkData.
         */
        private List<AnswerDataDTO> answerData;
        /**
         * One CourseDataDTO or null; nothing creates it lazily, so getCourseData returns null
         * until setCourseData is called.
         */
        private CourseDataDTO courseData;
        private String courseVersion;
        /**
         * createDate and createTime are two free-form Strings; no format is enforced and nothing
         * checks that they agree.
         */
        private String createDate;
        private String createTime;
        /**
         * The subject id and name are independent fields; setting one never updates the other.
         */
        private Integer eduSubjectId;
        private String eduSubjectName;
        /**
         * evaId and evaluationId are stored again in EvaluationDataDTO, and evaId and
         * evaluationNumber in each AnswerDataDTO; these copies are separate fields that are never
         * synchronised.
         */
        private Integer evaId;
        private String evaName;
        private EvaluationDataDTO evaluationData;
        private Integer evaluationId;
        private Integer evaluationNumber;
        private Integer evaluationReportId;
        /**
         * falseCount, timeLongSum, trueCount and trueP share names with the fields of
         * HistoryDataDTO but are stored separately, so reading one set never reflects the other.
         */
        private Integer falseCount;
        /**
         * May be null independently of the top-level counts; a reader wanting both sets must
         * null-check this object first.
         */
        private HistoryDataDTO historyData;
        private String levelName;
        /**
         * Held as a plain String; nothing here parses or checks it.
         */
        private String reportUrl;
        private List<ReviewDataDTO> reviewData;
        private List<ThinkDataDTO> thinkData;
        private String timeLongSum;
        /**
         * No check ties totalCount to trueCount plus falseCount or to the size of answerData: for
         * example 10 total with 7 true and 2 false is stored and returned as given.
         */
        private Integer totalCount;
        private Integer trueCount;
        /**
         * Kept as text, so a value such as 70% or 0.7 round-trips unchanged; turning it into a
         * number is left to the reader.
         */
        private String trueP;
        private Integer userId;
        private String userName;

        public List<AnswerDataDTO> getAnswerData() {
            return answerData;
        }

        public void setAnswerData(List<AnswerDataDTO> answerData) {
            this.answerData = answerData;
        }

        public CourseDataDTO getCourseData() {
            return courseData;
        }

        public void setCourseData(CourseDataDTO courseData) {
            this.courseData = courseData;
        }

        public String getCourseVersion() {
            return courseVersion;
        }

        public void setCourseVersion(String courseVersion) {
            this.courseVersion = courseVersion;
        }

        public String getCreateDate() {
            return createDate;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public Integer getEduSubjectId() {
            return eduSubjectId;
        }

        public void setEduSubjectId(Integer eduSubjectId) {
            this.eduSubjectId = eduSubjectId;
        }

        public String getEduSubjectName() {
            return eduSubjectName;
        }

        public void setEduSubjectName(String eduSubjectName) {
            this.eduSubjectName = eduSubjectName;
        }

        public Integer getEvaId() {
            return evaId;
        }

        public void setEvaId(Integer evaId) {
            this.evaId = evaId;
        }

        public String getEvaName() {
            return evaName;
        }

        public void setEvaName(String evaName) {
            this.evaName = evaName;
        }

        public EvaluationDataDTO getEvaluationData() {
            return evaluationData;
        }

        public void setEvaluationData(EvaluationDataDTO evaluationData) {
            this.evaluationData = evaluationData;
        }

        public Integer getEvaluationId() {
            return evaluationId;
        }

        public void setEvaluationId(Integer evaluationId) {
            this.evaluationId = evaluationId;
        }

        public Integer getEvaluationNumber() {
            return evaluationNumber;
        }

        public void setEvaluationNumber(Integer evaluationNumber) {
            this.evaluationNumber = evaluationNumber;
        }

        public Integer getEvaluationReportId() {
            return evaluationReportId;
        }

        public void setEvaluationReportId(Integer evaluationReportId) {
            this.evaluationReportId = evaluationReportId;
        }

        public Integer getFalseCount() {
            return falseCount;
        }

        public void setFalseCount(Integer falseCount) {
            this.falseCount = falseCount;
        }

        public HistoryDataDTO getHistoryData() {
            return historyData;
        }

        public void setHistoryData(HistoryDataDTO historyData) {
            this.historyData = historyData;
        }

        public String getLevelName() {
            return levelName;
        }

        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        public String getReportUrl() {
            return reportUrl;
        }

        public void setReportUrl(String reportUrl) {
            this.reportUrl = reportUrl;
        }

        public List<ReviewDataDTO> getReviewData() {
            return reviewData;
        }

        public void setReviewData(List<ReviewDataDTO> reviewData) {
            this.reviewData = reviewData;
        }

        public List<ThinkDataDTO> getThinkData() {
            return thinkData;
        }

        public void setThinkData(List<ThinkDataDTO> thinkData) {
            this.thinkData = thinkData;
        }

        public String getTimeLongSum() {
            return timeLongSum;
        }

        public void setTimeLongSum(String timeLongSum) {
            this.timeLongSum = timeLongSum;
        }

        public Integer getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(Integer totalCount) {
            this.totalCount = totalCount;
        }

        public Integer getTrueCount() {
            return trueCount;
        }

        public void setTrueCount(Integer trueCount) {
            this.trueCount = trueCount;
        }

        public String getTrueP() {
            return trueP;
        }

        public void setTrueP(String trueP) {
            this.trueP = trueP;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * One element of answerData. Its String fields, including those named with Url, are stored
         * verbatim; nothing here fetches, validates or decodes them.
         */
        public static class AnswerDataDTO {
            private Integer answer;
            private Integer answerImgId;
            private String answerImgUrl;
            private Integer answerNumber;
            /**
             * A text field and a URL field stored side by side, with no rule that either must be
             * present when the other is.
             */
            private String counselorAnalyze;
            private String counselorAnalyzeVideoUrl;
            private Integer evaId;
            private Integer evaluationNumber;
            private Integer questionId;
            /**
             * No range or ordering rule is enforced: answerData keeps whatever element order it
             * was filled in, not an order sorted by questionIndex or answerNumber.
             */
            private Integer questionIndex;
            private String remarks;
            /**
             * Opaque String; nothing in this class parses it, so its structure is up to the code
             * that fills and reads it.
             */
            private String snapshotInfo;
            /**
             * An Integer per answer, while the report-level timeLongSum is a String; no code here
             * sums these into it, so the two can disagree.
             */
            private Integer timeLong;
            private String trueImgUrl;

            public Integer getAnswer() {
                return answer;
            }

            public void setAnswer(Integer answer) {
                this.answer = answer;
            }

            public Integer getAnswerImgId() {
                return answerImgId;
            }

            public void setAnswerImgId(Integer answerImgId) {
                this.answerImgId = answerImgId;
            }

            public String getAnswerImgUrl() {
                return answerImgUrl;
            }

            public void setAnswerImgUrl(String answerImgUrl) {
                this.answerImgUrl = answerImgUrl;
            }

            public Integer getAnswerNumber() {
                return answerNumber;
            }

            public void setAnswerNumber(Integer answerNumber) {
                this.answerNumber = answerNumber;
            }

            public String getCounselorAnalyze() {
                return counselorAnalyze;
            }

            public void setCounselorAnalyze(String counselorAnalyze) {
                this.counselorAnalyze = counselorAnalyze;
            }

            public String getCounselorAnalyzeVideoUrl() {
                return counselorAnalyzeVideoUrl;
            }

            public void setCounselorAnalyzeVideoUrl(String counselorAnalyzeVideoUrl) {
                this.counselorAnalyzeVideoUrl = counselorAnalyzeVideoUrl;
            }

            public Integer getEvaId() {
                return evaId;
            }

            public void setEvaId(Integer evaId) {
                this.evaId = evaId;
            }

            public Integer getEvaluationNumber() {
                return evaluationNumber;
            }

            public void setEvaluationNumber(Integer evaluationNumber) {
                this.evaluationNumber = evaluationNumber;
            }

            public Integer getQuestionId() {
                return questionId;
            }

            public void setQuestionId(Integer questionId) {
                this.questionId = questionId;
            }

            public Integer getQuestionIndex() {
                return questionIndex;
            }

            public void setQuestionIndex(Integer questionIndex) {
                this.questionIndex = questionIndex;
            }

            public String getRemarks() {
                return remarks;
            }

            public void setRemarks(String remarks) {
                this.remarks = remarks;
            }

            public String getSnapshotInfo() {
                return snapshotInfo;
            }

            public void setSnapshotInfo(String snapshotInfo) {
                this.snapshotInfo = snapshotInfo;
            }

            public Integer getTimeLong() {
                return timeLong;
            }

            public void setTimeLong(Integer timeLong) {
                this.timeLong = timeLong;
            }

            public String getTrueImgUrl() {
                return trueImgUrl;
            }

            public void setTrueImgUrl(String trueImgUrl) {
                this.trueImgUrl = trueImgUrl;
            }
        }

        /**
         * All three fields are Strings, lessonIndex included, so sorting by it compares text,
         * placing 10 before 2, unless it is converted to a number first.
         */
        public static class ReviewDataDTO {
            private String averageTrueP;
            private String lessonIndex;
            private String trueP;

            public String getAverageTrueP() {
                return averageTrueP;
            }

            public void setAverageTrueP(String averageTrueP) {
                this.averageTrueP = averageTrueP;
            }

            public String getLessonIndex() {
                return lessonIndex;
            }

            public void setLessonIndex(String lessonIndex) {
                this.lessonIndex = lessonIndex;
            }

            public String getTrueP() {
                return trueP;
            }

            public void setTrueP(String trueP) {
                this.trueP = trueP;
            }
        }

        /**
         * value is a String whatever type holds; nothing here reads type to decide how value
         * should be interpreted.
         */
        public static class ThinkDataDTO {
            private Integer code;
            private String name;
            private Integer type;
            private String value;

            public Integer getCode() {
                return code;
            }

            public void setCode(Integer code) {
                this.code = code;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public Integer getType() {
                return type;
            }

            public void setType(Integer type) {
                this.type = type;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        /**
         * Its evaId and evaluationId are copies separate from the same-named DataDTO fields and
         * may differ from them.
         */
        public static class EvaluationDataDTO {
            private Integer evaId;
            private Integer evaluationId;
            private String learningTip;

            public Integer getEvaId() {
                return evaId;
            }

            public void setEvaId(Integer evaId) {
                this.evaId = evaId;
            }

            public Integer getEvaluationId() {
                return evaluationId;
            }

            public void setEvaluationId(Integer evaluationId) {
                this.evaluationId = evaluationId;
            }

            public String getLearningTip() {
                return learningTip;
            }

            public void setLearningTip(String learningTip) {
                this.learningTip = learningTip;
            }
        }

        /**
         * Holds four fields named like DataDTO's own; when DataDTO's historyData is null, none of
         * these values exist.
         */
        public static class HistoryDataDTO {
            private Integer falseCount;
            private String timeLongSum;
            private Integer trueCount;
            private String trueP;

            public Integer getFalseCount() {
                return falseCount;
            }

            public void setFalseCount(Integer falseCount) {
                this.falseCount = falseCount;
            }

            public String getTimeLongSum() {
                return timeLongSum;
            }

            public void setTimeLongSum(String timeLongSum) {
                this.timeLongSum = timeLongSum;
            }

            public Integer getTrueCount() {
                return trueCount;
            }

            public void setTrueCount(Integer trueCount) {
                this.trueCount = trueCount;
            }

            public String getTrueP() {
                return trueP;
            }

            public void setTrueP(String trueP) {
                this.trueP = trueP;
            }
        }

        /**
         * Three Integer sums stored as supplied; nothing here computes them from the answer or
         * review lists.
         */
        public static class CourseDataDTO {
            private Integer starSum;
            private Integer studySum;
            private Integer timeSum;

            public Integer getStarSum() {
                return starSum;
            }

            public void setStarSum(Integer starSum) {
                this.starSum = starSum;
            }

            public Integer getStudySum() {
                return studySum;
            }

            public void setStudySum(Integer studySum) {
                this.studySum = studySum;
            }

            public Integer getTimeSum() {
                return timeSum;
            }

            public void setTimeSum(Integer timeSum) {
                this.timeSum = timeSum;
            }
        }
    }
}
