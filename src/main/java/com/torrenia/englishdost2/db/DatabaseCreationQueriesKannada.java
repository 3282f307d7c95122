/*
 * Overrides only the Conversation and Sentence seeds of DatabaseCreationQueriesHindi with
 * romanised Kannada texts; bot names, sentence mappings, TargetText rows, goals, the empty
 * learning list and the mapping copy for levels 7 to 180 all come from the parent unchanged. Since
 * those inherited rows name conversations by ids 1 to 6 and sentences by ids 1 to 19, the rows
 * here keep the Hindi ids, bots, types, displayIds and unlock flags, and only their texts differ.
 */
package com.torrenia.englishdost2.db;

/**
 * Seed content for Kannada speakers: titles, descriptions and instructions in romanised Kannada with
 * English. The English sentences the user says, their goals and mappings are the Hindi seed's;
 * levels 7 to 180 repeat these conversations as in the Hindi seed.
 */
public class DatabaseCreationQueriesKannada extends DatabaseCreationQueriesHindi {

    /**
     * Ends with the parent's INSERT_COURSE_CONVERSATIONS, so levels 7 to 180 become copies of
     * these Kannada rows 1 to 5 with the same display numbering as in the Hindi seed; it has to
     * stay after the six literal rows whose ids its join reads.
     */
    @Override
    public String[] getQueriesToInsertIntoConversation() {
        // Bots stay 2, 1, 5, 12, 0 and 9 for rows 1 to 6, matching the inherited mapping speakers;
        // row 5 remains the one practice row (type 2, 'P1') and row 1 the one unlocked row.
        // Uncle''s doubles its apostrophe because the text is an SQL literal.
        return new String[] {
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (1, 'Modala Bheti - First Meeting', '1', 'Abhishek avarannu bheti maadi mattu nimma parichaya kodi. Meet Abhishek and introduce yourself.', 2, 0, 0, 100, 0, 1, 0, 1)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (2, 'Officenalli Modala Dina - First Day at Office', '2', 'Boss nimmannu swagatisuttare. Your boss welcomes you to the office.', 1, 0, 0, 100, 0, 1, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (3, 'Angadiyalli - At the Shop', '3', 'Uncle avara angadiyalli akki kolli. Buy rice at Uncle''s shop.', 5, 0, 0, 100, 0, 1, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (4, 'Doctor Hattira - At the Doctor', '4', 'Nimage enu tondare endu doctorige heli. Tell the doctor what is wrong.', 12, 0, 0, 100, 0, 1, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (5, 'Abhyasa - Practice', 'P1', 'Iduvaregu kalita vaakyagalannu matte heli. Say the sentences you have learnt again.', 0, 0, 0, 100, 0, 2, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (6, 'Snehitana Jothe - With a Friend', '5', 'Varun jothe sanjeya plan maadi. Make an evening plan with Varun.', 9, 0, 0, 100, 0, 1, 0, 0)",
            INSERT_COURSE_CONVERSATIONS
        };
    }

    /**
     * Each id carries the same step as in the Hindi seed because the inherited TargetText rows
     * attach the English text to it: id 10, 'Nanage ondu kilo akki beku endu heli.', still pairs
     * with 'i want one kilo of rice' and with the inherited mapping to conversation 3.
     */
    @Override
    public String[] getQueriesToInsertIntoSentence() {
        // Only fromText differs from the parent; globalScore and lastSyncTimestamp start at 0 as
        // there, and all 19 ids must be present because the inherited mappings and TargetText rows
        // refer to each of them.
        return new String[] {
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (1, 'Abhishek nimage good morning heluttane.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (2, 'Naanu chennagiddene, dhanyavaadagalu endu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (3, 'Abhishek nimma hesaru keluttane.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (4, 'Nimma hesaru heli: Ravi.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (5, 'Boss nimmannu officege swagatisuttare.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (6, 'Illige bandu santoshavaagide endu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (7, 'Naale ombattu gantege banni endu Boss heluttare.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (8, 'Samayakke baruttene endu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (9, 'Nimage enu beku endu Uncle keluttare.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (10, 'Nanage ondu kilo akki beku endu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (11, 'Aivattu rupayi aayitu endu Uncle heluttare.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (12, 'Hana kodutta heli: tagolli, dhanyavaadagalu.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (13, 'Enu tondare endu Doctor keluttare.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (14, 'Nanage jwara ide endu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (15, 'Dinakke eradu sala ee aushadhi tagolli endu Doctor heluttare.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (16, 'Doctorige dhanyavaadagalu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (17, 'Ivattu sanje free idiya endu Varun keluttane.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (18, 'Haudu, cinema nodona endu heli.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (19, 'Sari, elu gantege sigona endu Varun heluttane.', 0, 0)"
        };
    }
}
