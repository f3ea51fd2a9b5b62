/*
 * Data holder for a FAQ section; the constructors fill inherited fields, and only the id-taking
 * one also sets id and clears isParentSection.
 */
package com.miraro.chatbot.db.model;

public class Section extends AbstractFaq {

    public Section() {
        super();
    }

    public Section(String sectionId, String title, int isValid) {
        super();
        this.sectionId = sectionId;
        this.title = title;
        this.isValid = isValid;
    }

    public Section(long id, String sectionId, String title, int isValid) {
        this(sectionId,title,isValid);
        this.id = id;
        this.isParentSection = false;
    }

}
