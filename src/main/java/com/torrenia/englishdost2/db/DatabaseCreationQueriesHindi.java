/*
 * Supplies the SQL that seeds a new database, one String[] per table, by overriding the query
 * methods of DatabaseCreationQueries. Five bot names, six conversations, 19 sentences with one
 * TargetText each, their mappings and 59 word goals are inserted as literal rows. Two INSERT ...
 * SELECT statements then copy conversations 1 to 5 and their mappings onto ids 7 to 180, using the
 * shared COURSE_LEVELS number series. Rows point at each other only by id: mappings name
 * conversation and sentence ids, TargetText names sentence ids, and bot and speaker columns name
 * BotNames ids. Each copy statement sits last in its array because it reads the literal rows
 * before it.
 */
package com.torrenia.englishdost2.db;

/**
 * Seed content for Hindi speakers: titles, descriptions and instructions in romanised Hindi with
 * English, and the English sentences the user says. Conversation 5 is a practice level (type 2),
 * which takes its sentences from SentenceResult, so it has no mappings. No learnings are seeded.
 * Levels 7 to 180 repeat levels 1 to 5 in turn under their own ids, so every fifth is a practice.
 */
public class DatabaseCreationQueriesHindi extends DatabaseCreationQueries {

    /**
     * Number series 7, 8, ..., 180 (174 values) as a recursive CTE; it ends in a space because
     * SELECT is appended straight after it. Both copy statements map each n to source id (n - 1) %
     * 5 + 1, so 7 copies 2, 10 copies 5, 11 copies 1 and 180 copies 5, and row 6 is never a
     * source. For displayId, multiples of 5 get 'P' || (n / 5) and the others n - n / 5, the count
     * of non-practice levels up to n: 7 gives 6, 10 gives P2, 11 gives 9, 180 gives P36.
     */
    static final String COURSE_LEVELS = "WITH RECURSIVE level(n) AS (SELECT 7 UNION ALL SELECT n + 1 FROM level WHERE n < 180) ";

    /** Copies each level's source row; conversations are numbered on, practice levels P2, P3 and so on. */
    static final String INSERT_COURSE_CONVERSATIONS = "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) "
            + COURSE_LEVELS + "SELECT n, name, CASE WHEN n % 5 = 0 THEN 'P' || (n / 5) ELSE n - n / 5 END, conversationDescription, bot, 0, 0, maxScore, 0, conversationType, 0, 0 "
            + "FROM level JOIN Conversation ON id = (n - 1) % 5 + 1";

    /**
     * Ids are 1, 2, 5, 9 and 12, not consecutive, and are the values used as Conversation.bot and
     * as the non-zero speakers in the mappings, so renumbering one means changing those references
     * too. The practice conversation uses bot 0, which has no row here.
     */
    @Override
    public String[] getQueriesToInsertIntoBotNames() {
        // Names are plain SQL literals; the other tables store only the ids, never the names.
        return new String[] {
            "INSERT INTO BotNames (id, name) VALUES (1, 'Boss')",
            "INSERT INTO BotNames (id, name) VALUES (2, 'Abhishek')",
            "INSERT INTO BotNames (id, name) VALUES (5, 'Uncle')",
            "INSERT INTO BotNames (id, name) VALUES (9, 'Varun')",
            "INSERT INTO BotNames (id, name) VALUES (12, 'Doctor')"
        };
    }

    /**
     * Six literal rows are followed by INSERT_COURSE_CONVERSATIONS, which reads rows 1 to 5
     * through its join and so must stay after them. Its join can only match ids 1 to 5, so the
     * rows it adds are never copied again. Each copy keeps the source's name, description, bot,
     * maxScore and type but restarts score, star, sync time, isPassed and isUnlocked at 0, so
     * every copied level starts locked.
     */
    @Override
    public String[] getQueriesToInsertIntoConversation() {
        // Only conversation 1 starts unlocked; all start with score and star 0 and maxScore 100.
        // Row 5 alone has conversationType 2, bot 0 and displayId 'P1', so row 6 has displayId
        // '5', which is also what the copy rule gives: 6 - 6 / 5 = 5. Each bot here matches the
        // non-zero speaker of that conversation's mappings. Apostrophes inside texts are doubled,
        // as in Uncle''s, because each text is an SQL string literal.
        return new String[] {
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (1, 'Pehli Mulaqat - First Meeting', '1', 'Abhishek se miliye aur apna parichay dijiye. Meet Abhishek and introduce yourself.', 2, 0, 0, 100, 0, 1, 0, 1)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (2, 'Office Mein Pehla Din - First Day at Office', '2', 'Boss aapka swagat karte hain. Your boss welcomes you to the office.', 1, 0, 0, 100, 0, 1, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (3, 'Dukaan Par - At the Shop', '3', 'Uncle ki dukaan se chawal kharidiye. Buy rice at Uncle''s shop.', 5, 0, 0, 100, 0, 1, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (4, 'Doctor Ke Paas - At the Doctor', '4', 'Doctor ko batayiye ki aapko kya takleef hai. Tell the doctor what is wrong.', 12, 0, 0, 100, 0, 1, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (5, 'Abhyaas - Practice', 'P1', 'Ab tak seekhe vaakya dobara boliye. Say the sentences you have learnt again.', 0, 0, 0, 100, 0, 2, 0, 0)",
            "INSERT INTO Conversation (id, name, displayId, conversationDescription, bot, score, star, maxScore, lastSyncTimeStamp, conversationType, isPassed, isUnlocked) VALUES (6, 'Dost Ke Saath - With a Friend', '5', 'Varun ke saath shaam ka plan banaiye. Make an evening plan with Varun.', 9, 0, 0, 100, 0, 1, 0, 0)",
            INSERT_COURSE_CONVERSATIONS
        };
    }

    /**
     * fromText holds each step's line in romanised Hindi; the English text sits in the TargetText
     * row with the same sentence id, e.g. sentence 10, 'Kahiye ki aapko ek kilo chawal chahiye.',
     * pairs with 'i want one kilo of rice'. The mappings and TargetText rows refer to ids 1 to 19,
     * so renumbering a sentence means renumbering both.
     */
    @Override
    public String[] getQueriesToInsertIntoSentence() {
        // Ids 1–4, 5–8, 9–12 and 13–16 belong to conversations 1 to 4 and 17–19 to conversation 6,
        // bot lines and the lines between them alike; globalScore and lastSyncTimestamp start at
        // 0.
        return new String[] {
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (1, 'Abhishek aapko good morning kehta hai.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (2, 'Kahiye ki aap theek hain, dhanyavaad.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (3, 'Abhishek aapka naam poochta hai.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (4, 'Apna naam bataiye: Ravi.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (5, 'Boss aapka office mein swagat karte hain.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (6, 'Kahiye ki aap yahan aakar khush hain.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (7, 'Boss kehte hain kal nau baje aaiye.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (8, 'Kahiye ki aap samay par aayenge.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (9, 'Uncle poochte hain aapko kya chahiye.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (10, 'Kahiye ki aapko ek kilo chawal chahiye.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (11, 'Uncle kehte hain pachaas rupaye hue.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (12, 'Paise dete hue kahiye: yeh lijiye, dhanyavaad.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (13, 'Doctor poochte hain kya takleef hai.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (14, 'Kahiye ki aapko bukhaar hai.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (15, 'Doctor din mein do baar dawai lene ko kehte hain.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (16, 'Doctor ko dhanyavaad kahiye.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (17, 'Varun poochta hai kya aap aaj shaam free hain.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (18, 'Kahiye haan, chaliye movie dekhte hain.', 0, 0)",
            "INSERT INTO Sentence (id, fromText, globalScore, lastSyncTimestamp) VALUES (19, 'Varun kehta hai badhiya, saat baje milte hain.', 0, 0)"
        };
    }

    /**
     * Each row places one sentence in one conversation: sentenceOrder counts the steps from 1, and
     * speaker is either the conversation's bot id or 0, alternating and starting with the bot,
     * e.g. conversation 3 (bot 5) runs 5, 0, 5, 0. Conversation 5, the practice level, has no
     * rows.
     */
    @Override
    public String[] getQueriesToInsertIntoConversationSentenceMapping() {
        // The last statement gives each level n from 7 to 180 the rows of conversation (n - 1) % 5
        // + 1 with the same sentence ids, order and speakers: level 7 gets conversation 2's
        // sentences 5 to 8, level 11 gets sentences 1 to 4, and practice levels, whose source is
        // conversation 5, get none. Copies share the existing Sentence and TargetText rows instead
        // of adding new ones, and sentences 17 to 19 stay with conversation 6 alone. It reads the
        // literal rows above it, so it must run after them.
        return new String[] {
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (1, 1, 1, 2)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (1, 2, 2, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (1, 3, 3, 2)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (1, 4, 4, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (2, 5, 1, 1)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (2, 6, 2, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (2, 7, 3, 1)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (2, 8, 4, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (3, 9, 1, 5)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (3, 10, 2, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (3, 11, 3, 5)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (3, 12, 4, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (4, 13, 1, 12)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (4, 14, 2, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (4, 15, 3, 12)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (4, 16, 4, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (6, 17, 1, 9)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (6, 18, 2, 0)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) VALUES (6, 19, 3, 9)",
            "INSERT INTO ConversationSentenceMapping (conversation_id, sentence_id, sentenceOrder, speaker) " + COURSE_LEVELS
                    + "SELECT n, sentence_id, sentenceOrder, speaker FROM level JOIN ConversationSentenceMapping ON conversation_id = (n - 1) % 5 + 1"
        };
    }

    /**
     * One row per sentence, with id equal to sentence_id; targetText is the lower-case words
     * without punctuation and targetTextPunctuation the same words with capitals and punctuation.
     */
    @Override
    public String[] getGetQueriesToInsertIntoTargetText() {
        // In every row maxScore is six times the summed Goal weights of the words in targetText,
        // each occurrence counted: 'good morning how are you' is 2 + 2 + 1 + 1 + 1 = 7, giving 42,
        // and 'here you are thank you' counts 'you' twice for 6, giving 36. The value is written
        // out, so rewording a target leaves its maxScore as it is until it is edited here too.
        return new String[] {
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (1, 1, 'good morning how are you', 'Good morning! How are you?', 42)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (2, 2, 'i am fine thank you', 'I am fine, thank you.', 42)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (3, 3, 'what is your name', 'What is your name?', 30)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (4, 4, 'my name is ravi', 'My name is Ravi.', 36)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (5, 5, 'welcome to the office', 'Welcome to the office.', 36)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (6, 6, 'i am happy to be here', 'I am happy to be here.', 42)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (7, 7, 'please come at nine tomorrow', 'Please come at nine tomorrow.', 54)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (8, 8, 'i will come on time', 'I will come on time.', 42)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (9, 9, 'what do you want', 'What do you want?', 30)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (10, 10, 'i want one kilo of rice', 'I want one kilo of rice.', 60)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (11, 11, 'that is fifty rupees', 'That is fifty rupees.', 36)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (12, 12, 'here you are thank you', 'Here you are, thank you.', 36)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (13, 13, 'what is the problem', 'What is the problem?', 30)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (14, 14, 'i have a fever', 'I have a fever.', 36)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (15, 15, 'take this medicine twice a day', 'Take this medicine twice a day.', 60)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (16, 16, 'thank you doctor', 'Thank you, doctor.', 30)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (17, 17, 'are you free this evening', 'Are you free this evening?', 42)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (18, 18, 'yes let us watch a movie', 'Yes, let us watch a movie.', 54)",
            "INSERT INTO TargetText (id, sentence_id, targetText, targetTextPunctuation, maxScore) VALUES (19, 19, 'great see you at seven', 'Great, see you at seven.', 48)"
        };
    }

    /**
     * Every goal is a single lower-case word with goalType 'WORD' and goalSubtype 'SPEAK'; no
     * column ties a goal to a sentence or a target. Ids follow the order in which each word first
     * appears in the target texts, e.g. 'problem' is 40 because sentence 13 is the first to use
     * it.
     */
    @Override
    public String[] getGetQueriesToInsertIntoGoal() {
        // The 59 words cover every word of the 19 target texts, each once: 'thank', used in
        // sentences 2, 12 and 16, has only goal 9. Weights are 1 or 2, and score and sync time
        // start at 0. No other statement here refers to a goal id, and a word added to a target
        // text has no goal until a row with it is appended here.
        return new String[] {
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (1, 'WORD', 'SPEAK', 'good', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (2, 'WORD', 'SPEAK', 'morning', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (3, 'WORD', 'SPEAK', 'how', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (4, 'WORD', 'SPEAK', 'are', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (5, 'WORD', 'SPEAK', 'you', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (6, 'WORD', 'SPEAK', 'i', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (7, 'WORD', 'SPEAK', 'am', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (8, 'WORD', 'SPEAK', 'fine', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (9, 'WORD', 'SPEAK', 'thank', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (10, 'WORD', 'SPEAK', 'what', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (11, 'WORD', 'SPEAK', 'is', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (12, 'WORD', 'SPEAK', 'your', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (13, 'WORD', 'SPEAK', 'name', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (14, 'WORD', 'SPEAK', 'my', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (15, 'WORD', 'SPEAK', 'ravi', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (16, 'WORD', 'SPEAK', 'welcome', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (17, 'WORD', 'SPEAK', 'to', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (18, 'WORD', 'SPEAK', 'the', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (19, 'WORD', 'SPEAK', 'office', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (20, 'WORD', 'SPEAK', 'happy', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (21, 'WORD', 'SPEAK', 'be', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (22, 'WORD', 'SPEAK', 'here', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (23, 'WORD', 'SPEAK', 'please', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (24, 'WORD', 'SPEAK', 'come', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (25, 'WORD', 'SPEAK', 'at', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (26, 'WORD', 'SPEAK', 'nine', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (27, 'WORD', 'SPEAK', 'tomorrow', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (28, 'WORD', 'SPEAK', 'will', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (29, 'WORD', 'SPEAK', 'on', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (30, 'WORD', 'SPEAK', 'time', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (31, 'WORD', 'SPEAK', 'do', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (32, 'WORD', 'SPEAK', 'want', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (33, 'WORD', 'SPEAK', 'one', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (34, 'WORD', 'SPEAK', 'kilo', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (35, 'WORD', 'SPEAK', 'of', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (36, 'WORD', 'SPEAK', 'rice', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (37, 'WORD', 'SPEAK', 'that', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (38, 'WORD', 'SPEAK', 'fifty', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (39, 'WORD', 'SPEAK', 'rupees', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (40, 'WORD', 'SPEAK', 'problem', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (41, 'WORD', 'SPEAK', 'have', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (42, 'WORD', 'SPEAK', 'a', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (43, 'WORD', 'SPEAK', 'fever', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (44, 'WORD', 'SPEAK', 'take', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (45, 'WORD', 'SPEAK', 'this', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (46, 'WORD', 'SPEAK', 'medicine', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (47, 'WORD', 'SPEAK', 'twice', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (48, 'WORD', 'SPEAK', 'day', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (49, 'WORD', 'SPEAK', 'doctor', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (50, 'WORD', 'SPEAK', 'free', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (51, 'WORD', 'SPEAK', 'evening', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (52, 'WORD', 'SPEAK', 'yes', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (53, 'WORD', 'SPEAK', 'let', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (54, 'WORD', 'SPEAK', 'us', 0, 0, 1)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (55, 'WORD', 'SPEAK', 'watch', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (56, 'WORD', 'SPEAK', 'movie', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (57, 'WORD', 'SPEAK', 'great', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (58, 'WORD', 'SPEAK', 'see', 0, 0, 2)",
            "INSERT INTO Goal (id, goalType, goalSubtype, name, score, lastSyncTimestamp, weight) VALUES (59, 'WORD', 'SPEAK', 'seven', 0, 0, 2)"
        };
    }

    /**
     * Returns a zero-length array rather than null, so no Learning rows are inserted; the Kannada
     * seed inherits this.
     */
    @Override
    public String[] getGetQueriesToInsertIntoLearning() {
        return new String[] {};
    }
}
