/*
 * Mutable holder for one chat message: private fields with defaults, each read and written through
 * a plain getter and setter pair with no checks, conversion or copying. Fields come in groups,
 * such as a first link (urlTitle, urlContent, urlFlag), a second link that adds a type and an id,
 * and action, feedback, start and rating strings with their int flags.
 */
package com.miraro.chatbot.model;

public class ChatMsg  {
    /**
     * Every String field starts as null and every int as 0, so callers must null-check the strings
     * of a message that was never filled in.
     */
    private String msgId = null;
    private String name = null; //用户名
    private String gmName = null; //客服名
    private String pic = null;
    private String contents = null;
    private String dateStamp = null;
    /**
     * Any int is stored as given; no setter in this class restricts values.
     */
    private int direct = 0;

    private String urlTitle = null;
    private String urlContent = null;
    /**
     * This is the first link's flag; the url2 fields below repeat this title, content and flag
     * pattern.
     */
    private int urlFlag = 0;

    private String actionStr = null;
    private String replyStr = null;
    private int actionFlag = 0;
    /**
     * Starts at 0 like the other ints; setCommentStatus stores whatever value it receives.
     */
    private int commentStatus = 0;

    private int feedbackFlag = 0;
    private int startFlag = 0;
    private String feedbackStr = null;
    private String startStr = null;
    private String storeRateStr = null;
    private int starIndex = 0;
    private int chooseId = 0;

    private boolean uploading=false;
    /**
     * Its accessors are named getIsDefaultAnswer and setIsDefaultAnswer, so JavaBeans
     * introspection sees a property called isDefaultAnswer, not defaultAnswer; renaming them
     * changes that property name for anything that maps accessors by name.
     */
    private boolean isDefaultAnswer = false;

    //第二个链接
    private String url2Title = null;
    private String url2Content = null;
    private int url2Flag = 0;
    private String url2Type = null;
    /**
     * Together with url2Type, this is what the second link adds beyond the first link's fields.
     */
    private String url2Id = null;

    /**
     * Has no initializer, yet Java zero-fills it, so it starts at 0 like the other flags.
     */
    private int imgFlag;

    private String question = null;

    /**
     * Read through getIsPushFormChat, which follows the same getIs naming as the default-answer
     * flag.
     */
    private boolean isPushFormChat = false;
    private String tagName = null; //聊天工具带的标签
    private int tagId = 0; //聊天工具带的标签id

    public int getStarIndex() {
        return starIndex;
    }

    public void setStarIndex(int starIndex) {
        this.starIndex = starIndex;
    }

    public int getChooseId() {
        return chooseId;
    }

    public void setChooseId(int chooseId) {
        this.chooseId = chooseId;
    }

    /**
     * Uses the boolean is-prefix, unlike the two getIs accessors.
     */
    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean getIsDefaultAnswer() {
        return isDefaultAnswer;
    }

    /**
     * The parameter b is stored straight into isDefaultAnswer.
     */
    public void setIsDefaultAnswer(boolean b) {
        isDefaultAnswer = b;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        // Strings are immutable, so storing the reference is enough; the setters here never copy,
        // trim or reject values.
        this.msgId = msgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(String dateStamp) {
        this.dateStamp = dateStamp;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public void setUrlContent(String urlContent) {
        this.urlContent = urlContent;
    }

    public int getUrlFlag() {
        return urlFlag;
    }

    public void setUrlFlag(int urlFlag) {
        this.urlFlag = urlFlag;
    }

    public String getActionStr() {
        return actionStr;
    }

    public void setActionStr(String actionStr) {
        this.actionStr = actionStr;
    }

    public String getReplyStr() {
        return replyStr;
    }

    public void setReplyStr(String replyStr) {
        this.replyStr = replyStr;
    }

    public int getActionFlag() {
        return actionFlag;
    }

    public void setActionFlag(int actionFlag) {
        this.actionFlag = actionFlag;
    }

    public int getCommentStatus() {
        return commentStatus;
    }

    public void setCommentStatus(int commentStatus) {
        this.commentStatus = commentStatus;
    }

    public String getFeedbackStr() {
        return feedbackStr;
    }

    public void setFeedbackStr(String feedbackStr) {
        this.feedbackStr = feedbackStr;
    }

    public String getStoreRateStr() {
        return storeRateStr;
    }

    public void setStoreRateStr(String storeRateStr) {
        this.storeRateStr = storeRateStr;
    }

    public int getFeedbackFlag() {
        return feedbackFlag;
    }

    public void setFeedbackFlag(int feedbackFlag) {
        this.feedbackFlag = feedbackFlag;
    }

    public int getStartFlag() {
        return startFlag;
    }

    public void setStartFlag(int startFlag) {
        this.startFlag = startFlag;
    }

    public String getStartStr() {
        return startStr;
    }

    public void setStartStr(String startStr) {
        this.startStr = startStr;
    }

    public int getUrl2Flag() {
        return url2Flag;
    }

    public void setUrl2Flag(int url2Flag) {
        this.url2Flag = url2Flag;
    }

    public String getUrl2Title() {
        return url2Title;
    }

    public void setUrl2Title(String url2Title) {
        this.url2Title = url2Title;
    }

    public String getUrl2Content() {
        return url2Content;
    }

    public void setUrl2Content(String url2Content) {
        this.url2Content = url2Content;
    }

    public String getUrl2Type() {
        return url2Type;
    }

    public void setUrl2Type(String url2Type) {
        this.url2Type = url2Type;
    }

    public String getUrl2Id() {
        return url2Id;
    }

    public void setUrl2Id(String url2Id) {
        this.url2Id = url2Id;
    }

    public int getImgFlag() {
        return imgFlag;
    }

    public void setImgFlag(int imgFlag) {
        this.imgFlag = imgFlag;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getGmName() {
        return gmName;
    }

    public void setGmName(String gmName) {
        this.gmName = gmName;
    }

    public boolean getIsPushFormChat() {
        return isPushFormChat;
    }

    public void setIsPushFormChat(boolean isPushFormChat) {
        this.isPushFormChat = isPushFormChat;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }
}
