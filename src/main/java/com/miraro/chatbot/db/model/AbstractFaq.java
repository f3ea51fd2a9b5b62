/*
 * Holds the fields Section and Faq fill in; subclasses set them directly, and only isParentSection
 * has a setter, filled after the row is read.
 */
package com.miraro.chatbot.db.model;

/**
 * What sections and FAQs share: a database id, the section they belong to and a title.
 */
public abstract class AbstractFaq {
    protected long id;
    protected String sectionId;
    protected String title;
    /**
     * Faq always sets 1; sections carry the stored is_valid.
     */
    protected int isValid;
    protected boolean isParentSection;

    public AbstractFaq() {
    }

    public String getTitle() {
        return title;
    }

    public String getSectionId() {
        return sectionId;
    }

    public boolean getIsParentSection() {
        return isParentSection;
    }

    public void setIsParentSection(boolean isParentSection) {
        this.isParentSection = isParentSection;
    }
}
