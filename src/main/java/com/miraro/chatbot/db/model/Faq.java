/*
 * A row of an FAQ table that stays fixed apart from its rating, which can change after a vote.
 */
package com.miraro.chatbot.db.model;

/**
 * One stored FAQ. Two FAQs are the same when their faq ids are.
 */
public class Faq extends AbstractFaq {
    private String faqId;
    private String body;
    private String imgUrl;
    private String lastUpdateTime;
    private int isHelpFull;

    /**
     * Arguments follow FaqStore's FAQ_COLUMNS order; id is the row id, and isHelpFull is 0 for
     * unrated, 1 for helpful, -1 for not.
     */
    public Faq(long id, String faqId, String sectionId, String title, String body, String imgUrl,
               String lastUpdateTime, int isHelpFull) {
        super();
        this.id = id;
        this.faqId = faqId;
        this.sectionId = sectionId;
        this.title = title;
        this.body = body;
        this.imgUrl = imgUrl;
        this.lastUpdateTime = lastUpdateTime;
        this.isHelpFull = isHelpFull;
        this.isValid = 1;
    }

    public String getFaqId() {
        return faqId;
    }

    public String getBody() {
        return body;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getIsHelpFull() {
        return isHelpFull;
    }

    public void setIsHelpFull(int isHelpFull) {
        this.isHelpFull = isHelpFull;
    }

    /**
     * Row id, title and section are ignored, so the same FAQ read by two queries compares equal;
     * hashCode uses the same faqId, so equal FAQs hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Faq && faqId != null && faqId.equals(((Faq) o).faqId);
    }

    @Override
    public int hashCode() {
        return faqId == null ? 0 : faqId.hashCode();
    }
}
