/*
 * Groups getters that each return a SQL insert string, or an array of them, for seeding tables:
 * bot names, conversations, sentences, goals, learnings, target texts and conversation-sentence
 * mappings. Every method shown returns null, so a caller that runs or iterates the result must
 * handle null. Numbered variants split one table's inserts across several methods, and names such
 * as getGetQueriesToInsertIntoGoal must be called as spelled.
 */
package com.torrenia.englishdost2.db;

public class DatabaseCreationQueries {

    /**
     * Returns null.
     */
    public String getQueryToInsertBotNames() {
        return null;
    }

    public String getQueryToInsertConversations() {
        return null;
    }

    public String getQueryToInsertSentences() {
        return null;
    }

    /**
     * Numbered variants 1 to 4 follow the unnumbered sentence getter; each returns null.
     */
    public String getQueryToInsertSentences1() {
        return null;
    }

    public String getQueryToInsertSentences2() {
        return null;
    }

    public String getQueryToInsertSentences3() {
        return null;
    }

    public String getQueryToInsertSentences4() {
        return null;
    }


    /**
     * The goal getters run unnumbered, 1 and 2, and each returns null.
     */
    public String getQueryToInsertGoals() {
        return null;
    }

    public String getQueryToInsertGoals1() {
        return null;
    }

    public String getQueryToInsertGoals2() {
        return null;
    }


    /**
     * The learning getters run from unnumbered up to 16 but are declared out of order (8, then 16,
     * 15, 12 to 14, 11, 10, 9), so declaration order is not numeric order; each returns null.
     */
    public String getQueryToInsertLearnings() {
        return null;
    }

    public String getQueryToInsertLearnings1() {
        return null;
    }

    public String getQueryToInsertLearnings2() {
        return null;
    }

    public String getQueryToInsertLearnings3() {
        return null;
    }

    public String getQueryToInsertLearnings4() {
        return null;
    }

    public String getQueryToInsertLearnings5() {
        return null;
    }

    public String getQueryToInsertLearnings6() {
        return null;
    }

    public String getQueryToInsertLearnings7() {
        return null;
    }

    public String getQueryToInsertLearnings8() {
        return null;
    }

    public String getQueryToInsertLearnings16() {
        return null;
    }

    public String getQueryToInsertLearnings15() {
        return null;
    }

    public String getQueryToInsertLearnings12() {
        return null;
    }

    public String getQueryToInsertLearnings13() {
        return null;
    }

    public String getQueryToInsertLearnings14() {
        return null;
    }



    public String getQueryToInsertLearnings11() {
        return null;
    }

    public String getQueryToInsertLearnings10() {
        return null;
    }

    public String getQueryToInsertLearnings9() {
        return null;
    }

    /**
     * The target-text getters run from unnumbered up to 8; each returns null.
     */
    public String getQueryToInsertTargetTexts() {
        return null;
    }

    public String getQueryToInsertTargetTexts1() {
        return null;
    }

    public String getQueryToInsertTargetTexts2() {
        return null;
    }

    public String getQueryToInsertTargetTexts3() {
        return null;
    }
    public String getQueryToInsertTargetTexts4() {
        return null;
    }
    public String getQueryToInsertTargetTexts5() {
        return null;
    }

    public String getQueryToInsertTargetTexts6() {
        return null;
    }

    public String getQueryToInsertTargetTexts7() {
        return null;
    }

    public String getQueryToInsertTargetTexts8() {
        return null;
    }

    /**
     * The mapping getters run from unnumbered up to 4; each returns null.
     */
    public String getQueryToInsertConversationSentenceMappings() {
        return null;
    }

    public String getQueryToInsertConversationSentenceMappings1() {
        return null;
    }

    public String getQueryToInsertConversationSentenceMappings2() {
        return null;
    }

    public String getQueryToInsertConversationSentenceMappings3() {
        return null;
    }

    public String getQueryToInsertConversationSentenceMappings4() {
        return null;
    }

    /**
     * The array getters here and below cover one table each and return null rather than an empty
     * array.
     */
    public String[] getQueriesToInsertIntoBotNames() {
        return null;
    }

    public String[] getQueriesToInsertIntoConversation() {
        return null;
    }

    public String[] getQueriesToInsertIntoSentence() {
        return null;
    }

    public String[] getQueriesToInsertIntoConversationSentenceMapping() {
        return null;
    }

    public String[] getGetQueriesToInsertIntoTargetText() {
        return null;
    }

    public String[] getGetQueriesToInsertIntoGoal() {
        return null;
    }

    public String[] getGetQueriesToInsertIntoLearning() {
        return null;
    }
}
