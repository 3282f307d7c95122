/*
 * Runs the app's SQLite database through ORMLite. One shared helper comes from getInstance and is
 * given back with releaseHelper; it creates tables on a fresh install, migrates older files in
 * onUpgrade and hands out one lazily cached DAO per table. Seed content for conversations,
 * sentences, mappings, goals, learnings, target texts and bot names comes from a
 * DatabaseCreationQueries object chosen by the NATIVE_LANGUAGE preference and runs as raw SQL.
 * Each seeding step sets a boolean in the ENGLISH_DOST_SHARED_PERF preferences, so the insert
 * paths fill a table only while its flag is unset, while the update paths clear and reload it
 * whatever the flag says.
 */
package com.torrenia.englishdost2.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.background.EventSaveTask;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.torrenia.englishdost2.media.EventLogger;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The file name the open helper opens; a different name would point at a new, empty file,
	 * which would go through onCreate instead of onUpgrade.
	 */
	private static final String DATABASE_NAME = "com.torrenia.englishdost.db";
	private static final String TAG="EngDostDatabaseHelper";

	/**
	 * Raising this makes the framework call onUpgrade with the version stored in the file as
	 * oldVersion, and each migration step there is chosen by comparing against that old number.
	 */
	private static final int DATABASE_VERSION = 7;

	GenericRawResults<String[]> genericRawResults;

	// cached DAOs, one per table
	private Dao<Sentence, Integer> sentenceDao = null;
	private Dao<Conversation, Integer> conversationDao = null;
	private Dao<Goal, Integer> goalDao = null;
	private Dao<Learning, Integer> learningDao = null;
	private Dao<SentenceResponse, Integer> sentenceResponseDao = null;
	private Dao<TargetText, Integer> targetTextDao = null;
	private Dao<User, Integer> userDao = null;
	private Dao<ConversationSentenceMapping, Integer> conversationSentenceMappingDao = null;
	private Dao<BotNames, Integer> botNamesDao = null;
	private Dao<Event, Integer> eventDao = null;

	// for new databse
	private Dao<ConversationResult, Integer> conversationResultDao = null;
	private Dao<SentenceResult, Integer> sentenceResultDao = null;
	
	private Dao<AudioFilePath, Integer> audioFilePathDao= null;
	
	private Context context;
	/**
	 * One helper shared by the whole process; getInstance replaces it once it reports closed, and
	 * releaseHelper clears it.
	 */
	private static DatabaseHelper sInstance = null;

	/**
	 * The raw ormlite_config resource passed to the superclass supplies ORMLite's table
	 * configuration for the entity classes, so DAOs can be built from it.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}

	/**
	 * A new helper is made when there is none or the current one is closed. It is built from the
	 * application context, and the context field, which logging and every preference read below
	 * use, keeps the application context too.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (sInstance == null || !sInstance.isOpen()) {
			sInstance = createDatabaseHelper(context.getApplicationContext());
			sInstance.context = context.getApplicationContext();
		}
		return sInstance;
	}

	/**
	 * OpenHelperManager.getHelper returns the helper it manages for this class, building it
	 * through the constructor above when needed and counting each use; releaseHelper is the
	 * matching call that gives that use back.
	 */
	private static synchronized DatabaseHelper createDatabaseHelper(Context context) {

		return OpenHelperManager.getHelper(
				context,
				DatabaseHelper.class
				);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Each table is created only when missing, so this can run against a partly built file.
		// Any failure stops the remaining creates and goes to Crashlytics.logException.
		try {
			EventLogger.getInstance(context).logDebug(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTableIfNotExists(connectionSource, Sentence.class);
			TableUtils.createTableIfNotExists(connectionSource, Learning.class);

			TableUtils.createTableIfNotExists(connectionSource, Conversation.class);

			TableUtils.createTableIfNotExists(connectionSource, User.class);


			TableUtils.createTableIfNotExists(connectionSource, ConversationSentenceMapping.class);

			TableUtils.createTableIfNotExists(connectionSource, Goal.class); 

			TableUtils.createTableIfNotExists(connectionSource, SentenceResponse.class);

			TableUtils.createTableIfNotExists(connectionSource, TargetText.class);

			TableUtils.createTableIfNotExists(connectionSource, BotNames.class);
			
			TableUtils.createTableIfNotExists(connectionSource, Event.class);
			
			//for new database
			TableUtils.createTableIfNotExists(connectionSource, ConversationResult.class);
			TableUtils.createTableIfNotExists(connectionSource, SentenceResult.class);
			TableUtils.createTableIfNotExists(connectionSource, AudioFilePath.class);
		}
		catch (Exception e) {
			Crashlytics.logException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, 
			int oldVersion, int newVersion) {

		// The EventSaveTask records the upgrade as "UPGRADE" with "old:new", for example "5:7"
		// when a version 5 file is opened by this code.
		EventLogger.getInstance(context).logDebug(TAG, "onUpgrade");
		new EventSaveTask(context.getApplicationContext()).execute("UPGRADE",oldVersion+":"+newVersion);
		
		//updates to version 6
		if(oldVersion < 6){
			EventLogger.getInstance(context).logDebug(TAG, "update to version 6");
			
			updateToVersionSix(connectionSource);
			
		}
		
		// The version 7 step depends on the Conversation rows as the version 6 step leaves them,
		// because it copies their unlocked state, score and star into ConversationResult.
		if(oldVersion < 7){
			try {
				EventLogger.getInstance(context).logDebug(TAG, "update to version 7");
				updateToVersionSeven(connectionSource);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateToVersionSeven(ConnectionSource connectionSource) throws SQLException {
		List<Conversation> unlockedConversations;
		// createTable, unlike createTableIfNotExists, throws when the table already exists. An
		// SQLException here leaves this method before any rows are copied, and onUpgrade prints
		// it.
		TableUtils.createTable(connectionSource, SentenceResult.class);
		TableUtils.createTable(connectionSource, ConversationResult.class);
		//insert all conversation results from conversation table
		try {
			// Only conversations with isUnlocked true get a ConversationResult; locked ones get no
			// row.
			unlockedConversations = getConversationDao().queryBuilder().where().eq("isUnlocked", true).query();
			if(unlockedConversations == null){
				EventLogger.getInstance(context).logDebug(TAG, "unlocked conversations null");
			}
			else{
				createConversationResults(unlockedConversations);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		//query for groups
		// sql: select sentence_id, count(*) from SentenceResponse group by sentence_id

		String query="select sentence_id, count(*) from SentenceResponse group by sentence_id";
		DataType[] dataTypes={DataType.INTEGER,DataType.INTEGER};
		try {
			// The two INTEGER data types make each result row an Object[] of Integers, which
			// createSentenceResults casts directly.
			GenericRawResults<Object[]> rawResult = getSentenceResponseDao().queryRaw(query, dataTypes);
			if(rawResult == null){
				Log.d(TAG, "no responses found");
			}
			else{

				// getResults reads every row into a list before the raw results are closed, so the
				// list is still usable after close.
				List<Object[]> results = rawResult.getResults();
				Log.d(TAG, "sentences played: "+results);
				rawResult.close();
				// Each counted row becomes a SentenceResult whose globalScore is that count, so
				// the row [4, 3] gives sentence 4 a globalScore of 3.
				createSentenceResults(results);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * performs all the operations required for upgrading the database to version 6
	 *
	 */
	private void updateToVersionSix(ConnectionSource connectionSource) {
		

		// firstly we need to save data otherwise it will be lost
		try {
			// The Conversation DAO maps notificationText and bot, so these columns are added to
			// the old table before the query below reads old rows through that DAO.
			checkAndAddColumnsForConversation();
		} catch (Exception e1) {

			Crashlytics.logException(e1);
		}
		List<Conversation> unlockedConversations = null;
		// The unlocked conversations are read into memory before the tables are dropped, because
		// this list is the only copy of the user's progress that outlives the drop. If the query
		// fails, the list stays null and updateUserProgress then does nothing.
		try {
			unlockedConversations = getConversationDao().queryBuilder().where().eq("isUnlocked", true).query();
		} catch (Exception e1) {

			Crashlytics.logException(e1);
		}


		//drop all the tables

		try {
			// Each step sits in its own try, so a failure is logged to Crashlytics and the later
			// steps still run.
			dropTables(connectionSource);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		//recreate the tables
		try {
			// createTables does not touch User, so User rows outlive this step; the next step only
			// adds any columns that the User table lacks.
			createTables(connectionSource);
		} catch (Exception e) {

			Crashlytics.logException(e);
		}



		try {
			checkForColumnsInUserTable();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}



		//insert version5 data modified
		try {
			// Fills the freshly created tables with seed data for the stored native language,
			// gated by the preference flags.
			insertDataIntoTables();
		} catch (Exception e) {

			Crashlytics.logException(e);
		}
		//update information about progress of users
		try {
			// Runs after seeding, because it looks up each saved conversation by id in the new
			// Conversation rows and writes the saved unlocked state, score and star back onto
			// them.
			updateUserProgress(unlockedConversations);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

	}

	private void checkAndAddColumnsForConversation(){

		// failures are ignored: the column may already exist
		try {

			getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN notificationText VARCHAR;");
		} catch (Exception e) {

		}
		try {

			getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN bot INTEGER;");
		} catch (Exception e) {

		}
	}
	private static String[] columnNamesForBotNames = {
		"name",
	};

	private static String[] columnNamesForConversation = {
		"name",
		"conversationType",
		"displayId",
		"maxScore",
		"converstationDescription",
		"bot",
		"score",
		"isPassed",
		"isUnlocked",
		"lastSyncTimeStamp",
		"notificationText",
		"star",

	};

	private static String[] columnNamesForConversationSentenceMapping = {
		"conversation_ID",
		"sentence_ID",
		"sentenceOrder",
		"speaker",
	};

	private static String[] columnNamesForGoal = {
		"goalType",
		"goalSubtype",
		"name",
		"score",      
		"lastSyncTimestamp",
		"weight",
	};  

	private static String[] columnNamesForLearning = {
		"fromText",          
		"targetText",
		"sentence_id",
		"lastSyncTimestamp",
	};        

	private static String[] columnNamesForSentence = {
		"fromText",
		"hint",
		"globalScore",
		"lastSyncTimestamp",     
	};

	/**
	 * Paired by index with columnTypesForUser, so the two arrays must keep the same order and
	 * length; for example, index 2 gives "name" with "VARCHAR".
	 */
	private static String[] columnNamesForUser = {

		"facebookId",
		"googleId",
		"name",
		"points",
		"lastSyncTimestamp",
		"userID",
		"isPremium",
		"premiumEndTimeStamp",

	};

	private static String[] columnTypesForUser = {
		"INTEGER",
		"INTEGER",
		"VARCHAR",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",


	};
	/**
	 * Checks if all the columns in User table are present.
	 * If some columns are not there this method adds them
	 */
	private void checkForColumnsInUserTable() {

		// Every column gets its own ALTER TABLE in its own try, so a column that already exists
		// fails alone while the rest are still added. Index 3, for example, runs ALTER TABLE
		// 'User' ADD COLUMN points INTEGER;.
		for(int i=0; i<columnNamesForUser.length; i++){
			try {
				getUserDao().executeRaw("ALTER TABLE 'User' ADD COLUMN "+columnNamesForUser[i]+" "+columnTypesForUser[i]+";");
			} catch (Exception e) {

			}
		}
	}

	/**
	 * creates a conversation result for each already unlocked conversation.
	 */
	private void createConversationResults(
			List<Conversation> unlockedConversations) throws SQLException {

		if(unlockedConversations == null || unlockedConversations.size() == 0){
			return;
		}

		// Each ConversationResult is linked to its conversation and copies its score and star,
		// marked unlocked; nothing checks for an existing result for the same conversation first.
		for(int i=0; i< unlockedConversations.size(); i++){
			ConversationResult conversationResult = new ConversationResult();
			conversationResult.setIsUnlocked(true);
			conversationResult.setScore(unlockedConversations.get(i).getScore());
			conversationResult.setStar(unlockedConversations.get(i).getStar());
			conversationResult.setConversation(unlockedConversations.get(i));
			getConversationResultDao().create(conversationResult);
		}
	}

	/**
	 * creates a sentence result from each (sentence id, response count) row.
	 */
	private void createSentenceResults(List<Object[]> results) throws SQLException {
		
		Log.d(TAG,"size of sentences played: "+(results == null ? 0 : results.size()));
		if(results == null|| results.size() == 0){
			return;
		}
		for(Object[] result: results){
			try {
				Log.d(TAG, "sentence id: "+result[0]+", count: "+result[1]);
			} catch (Exception e) {
				Log.d(TAG, "error ",e);
			}
			// The casts depend on the DataType.INTEGER pair given to queryRaw; index 0 is the
			// sentence id and index 1 the response count.
			Sentence sentence = getSentenceDao().queryForId((Integer)result[0]);
			SentenceResult sentenceResult = new SentenceResult();
			sentenceResult.setGlobalScore((Integer)result[1]);
			sentenceResult.setSentence(sentence);
			getSentenceResultDao().create(sentenceResult);
		}
	}

	/**
	 * restores the progress of the already unlocked conversations.
	 */
	private void updateUserProgress(List<Conversation> unlockedConversations) throws SQLException {
		if(unlockedConversations == null || unlockedConversations.size() == 0){
			return;
		}

		for(int i=0; i< unlockedConversations.size(); i++){
			// The row is read again by id, so the update goes to the newly seeded row while only
			// the three progress fields come from the saved copy.
			Conversation conv = getConversationDao().queryForId(unlockedConversations.get(i).getId());
			conv.setIsUnlocked(true);
			conv.setScore(unlockedConversations.get(i).getScore());
			conv.setStar(unlockedConversations.get(i).getStar());
			getConversationDao().update(conv);
		}

	}
	/**
	 * The stored native language decides which query set is seeded; when nothing is stored, the
	 * Hindi value of CharacterCatalog.Language is used.
	 */
	public void insertDataIntoTables() throws SQLException {
		SharedPreferences prf = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE);
		int nativeLangauge = prf.getInt("NATIVE_LANGUAGE", CharacterCatalog.Language.HINDI.getValue());
		insertDataIntoTables(nativeLangauge);
	}

	private void insertDataIntoTables(int nativeLangauge) throws SQLException{
		// Only 0 and 2 are matched; 0 and every other value load the Hindi query set, and 2 loads
		// the Kannada one.
		switch (nativeLangauge) {
			case 0:
				insertLanguageBasedData(new DatabaseCreationQueriesHindi());
				break;
			case 2:
				insertLanguageBasedData(new DatabaseCreationQueriesKannada());
				break;
			default:
				insertLanguageBasedData(new DatabaseCreationQueriesHindi());
				break;
		}
	}
	/**
	 * When the requested language equals the stored one, only tables whose flags are unset are
	 * filled; otherwise all seven content tables are cleared and reloaded. The NATIVE_LANGUAGE
	 * preference itself is not written here.
	 */
	public void checkAndUpdateLanguage(int nativeLangauge) throws SQLException {
		SharedPreferences prf = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE);
		// Unlike insertDataIntoTables, this read defaults to 0 when nothing is stored.
		int currentNativeLanguage = prf.getInt("NATIVE_LANGUAGE", 0);
		if(nativeLangauge == currentNativeLanguage){
			insertDataIntoTables(nativeLangauge);
		} else{
			updateDataIntoTables(nativeLangauge);
		}
		
	}
	private void updateDataIntoTables(int nativeLangauge)
			throws SQLException {
		switch (nativeLangauge) {
			case 0:
				updateLanguage(new DatabaseCreationQueriesHindi());
				break;
			case 2:
				updateLanguage(new DatabaseCreationQueriesKannada());
				break;
			default:
				updateLanguage(new DatabaseCreationQueriesHindi());
				break;
		}
	}
	/**
	 * Reloads every content table from the given query set no matter what the flags say;
	 * ConversationResult rows are left as they are.
	 */
	private void updateLanguage(DatabaseCreationQueries queryStrings) throws SQLException {
		updateConversation(queryStrings);
		updateSentences(queryStrings);
		updateBotNames(queryStrings);
		updateTargetTexts(queryStrings);
		updateGoal(queryStrings);
		updateLearnings(queryStrings);
		updateConversationSentenceMapping(queryStrings);
	}
	/**
	 * Every call below checks its own flag, so calling this again fills only the tables that have
	 * not been filled yet.
	 */
	private void insertLanguageBasedData(DatabaseCreationQueries queryString) throws SQLException {
		insertConversation(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "conversation inserted");
		insertSentences(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "sentences inserted");
		
		insertConversationSentenceMapping(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "mappings inserted");

		insertGoal(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "goals inserted");

		insertLearnings(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "learnings inserted");

		insertTargetTexts(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "targettexts inserted");

		insertBotNames(queryString);
		EventLogger.getInstance(context).logDebug(TAG, "bots inserted");
		
		insertConversationResult(queryString);
		
		EventLogger.getInstance(context).logDebug(TAG, "conversation result inserted");


	}
	/**
	 * Makes sure conversation 1 has an unlocked ConversationResult. The flag is set only when this
	 * method creates the row; when one already exists, the flag stays false and the check runs
	 * again next time.
	 */
	private void insertConversationResult(DatabaseCreationQueries queryString) throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("CONVERSATION_RESULT_INSERTED", false);
		
		if(!isInserted){
			
			//check if any conversationresult is already present
			List<ConversationResult> existingResults = getConversationResultDao().queryForEq("conversation_id", 1);
			
			// The row found by conversation_id 1 counts only when the list is non-null and
			// non-empty and its first element is non-null.
			if(existingResults != null && existingResults.size() != 0
					&& existingResults.get(0) != null){
				//do nothing
			}
			else{
				//create a conversation resul
				ConversationResult conversationResult = new ConversationResult();
				// The new result is unlocked and linked to conversation 1 as read from the
				// Conversation table; score and star are not set here.
				conversationResult.setIsUnlocked(true);
				Conversation conversation = getConversationDao().queryForId(1);
				conversationResult.setConversation(conversation);
				getConversationResultDao().create(conversationResult);
				
				//update prefs
				context.getSharedPreferences(
						"ENGLISH_DOST_SHARED_PERF",
						Context.MODE_PRIVATE).edit().putBoolean("CONVERSATION_RESULT_INSERTED", true).commit();
			}
			
		}
		
	}
	/**
	 * All the insert methods share one pattern: read a flag, and when it is false, call the
	 * matching update method, which clears, reloads and sets that flag.
	 */
	private void insertConversation(DatabaseCreationQueries queryStrings)
			throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("CONVERSATIONS_INSERTED", false);
		if(!isInserted){
			updateConversation(queryStrings);
		}
	}
	/**
	 * Clears the table before running the raw statements, so reloading never leaves old rows
	 * beside new ones.
	 */
	private void updateConversation(DatabaseCreationQueries queryStrings) throws SQLException {
		TableUtils.clearTable(connectionSource, Conversation.class);
		String[] array = queryStrings.getQueriesToInsertIntoConversation();

		for(int i=0; i< array.length; i++){
			// Each string is run as a raw SQL statement through updateRaw.
			getConversationDao().updateRaw(array[i]);
		}
		
		// The flag is written only after every statement has run, so an exception partway leaves
		// it false and the next insert call clears and reloads the table again. commit writes it
		// synchronously.
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("CONVERSATIONS_INSERTED", true).commit();
	}
	private void insertSentences(DatabaseCreationQueries queryStrings)
			throws SQLException {
		EventLogger.getInstance(context).logDebug("DatabaseHelper", "true");
		// Whatever query set is passed in, the SCRIPT preference is set to the Hindi value before
		// the sentences are loaded.
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putInt("SCRIPT", CharacterCatalog.Language.HINDI.getValue()).commit();
		insertHindiSentences(queryStrings);
	}
	private void insertConversationSentenceMapping(
			DatabaseCreationQueries queryStrings) throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("CONVERSATION_SENTENCE_MAPPING_INSERTED", false);
		if(!isInserted){
			updateConversationSentenceMapping(queryStrings);
		}
	}
	private void updateConversationSentenceMapping(DatabaseCreationQueries queryStrings) throws SQLException {
		TableUtils.clearTable(connectionSource, ConversationSentenceMapping.class);
		String[] array = queryStrings.getQueriesToInsertIntoConversationSentenceMapping();

		for(int i=0; i< array.length; i++){
			getConversationSentenceMappingDao().updateRaw(array[i]);
		}
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("CONVERSATION_SENTENCE_MAPPING_INSERTED", true).commit();
	}
	private void insertGoal(DatabaseCreationQueries queryStrings) throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("GOALS_INSERTED", false);
		if(!isInserted){
			updateGoal(queryStrings);
		}
	}
	private void updateGoal(DatabaseCreationQueries queryStrings) throws SQLException {
		TableUtils.clearTable(connectionSource, Goal.class);
		String[] array = queryStrings.getGetQueriesToInsertIntoGoal();

		for(int i=0; i< array.length; i++){
			getGoalDao().updateRaw(array[i]);
		}
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("GOALS_INSERTED", true).commit();
	}
	/**
	 * Loads sentences from whichever query set is passed in; the flag key string here is shared
	 * with updateSentences and must match it character for character.
	 */
	private void insertHindiSentences(
			DatabaseCreationQueries queryStrings) throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("SENTENCES_INSERSTED", false);
		if(!isInserted){

			// Sentences have no update method on the insert path, so the clear and reload are
			// written out here and in updateSentences.
			TableUtils.clearTable(connectionSource, Sentence.class);

			String[] array = queryStrings.getQueriesToInsertIntoSentence();
			for(int i=0; i< array.length; i++){
				getSentenceDao().updateRaw(array[i]);
			}
			context.getSharedPreferences(
					"ENGLISH_DOST_SHARED_PERF",
					Context.MODE_PRIVATE).edit().putBoolean("SENTENCES_INSERSTED", true).commit();
		}
	}

	/**
	 * Same as insertHindiSentences without the flag check, so the Sentence table is always cleared
	 * and reloaded.
	 */
	private void updateSentences(
			DatabaseCreationQueries queryStrings) throws SQLException {


		TableUtils.clearTable(connectionSource, Sentence.class);

		String[] array = queryStrings.getQueriesToInsertIntoSentence();
		for(int i=0; i< array.length; i++){
			getSentenceDao().updateRaw(array[i]);
		}
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("SENTENCES_INSERSTED", true).commit();

	}


	private void insertLearnings(DatabaseCreationQueries queryStrings)
			throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("LEARNINGS_INSERTED", false);
		if(!isInserted){
			updateLearnings(queryStrings);
		}
	}
	private void updateLearnings(DatabaseCreationQueries queryStrings)
			throws SQLException {
		TableUtils.clearTable(connectionSource, Learning.class);
		String[] array = queryStrings.getGetQueriesToInsertIntoLearning();

		for(int i=0; i< array.length; i++){
			getLearningDao().updateRaw(array[i]);
		}
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("LEARNINGS_INSERTED", true).commit();
	}
	private void insertTargetTexts(
			DatabaseCreationQueries queryStrings) throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("TARGET_TEXTS_INSERTED", false);
		if(!isInserted){
			updateTargetTexts(queryStrings);
		}
	}
	private void updateTargetTexts(
			DatabaseCreationQueries queryStrings) throws SQLException {
		TableUtils.clearTable(connectionSource, TargetText.class);
		String[] array = queryStrings.getGetQueriesToInsertIntoTargetText();

		for(int i=0; i< array.length; i++){
			getTargetTextDao().updateRaw(array[i]);
		}
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("TARGET_TEXTS_INSERTED", true).commit();
	}
	private void insertBotNames(DatabaseCreationQueries queryStrings)
			throws SQLException {
		boolean isInserted = context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).getBoolean("BOTS_INSERTED", false);
		if(!isInserted){
			updateBotNames(queryStrings);
		}
	}
	private void updateBotNames(DatabaseCreationQueries queryStrings)
			throws SQLException {
		TableUtils.clearTable(connectionSource, BotNames.class);
		String[] array = queryStrings.getQueriesToInsertIntoBotNames();

		for(int i=0; i< array.length; i++){
			getBotNamesDao().updateRaw(array[i]);
		}
		context.getSharedPreferences(
				"ENGLISH_DOST_SHARED_PERF",
				Context.MODE_PRIVATE).edit().putBoolean("BOTS_INSERTED", true).commit();
	}



	/**
	 * Uses createTable, which throws if a table exists, so it depends on dropTables having run
	 * first. Event is never dropped, so it alone uses createTableIfNotExists.
	 */
	private void createTables(ConnectionSource connectionSource)
			throws SQLException {
		TableUtils.createTable(connectionSource, BotNames.class);
		TableUtils.createTable(connectionSource, Conversation.class);
		TableUtils.createTable(connectionSource, ConversationSentenceMapping.class);
 		TableUtils.createTable(connectionSource, Goal.class); 
		TableUtils.createTable(connectionSource, Learning.class);
		TableUtils.createTable(connectionSource, Sentence.class);
		TableUtils.createTable(connectionSource, TargetText.class);
		TableUtils.createTable(connectionSource, SentenceResponse.class);
		TableUtils.createTableIfNotExists(connectionSource, Event.class);
	}
	private void dropTables(ConnectionSource connectionSource)
			throws SQLException {
		// The true argument ignores drop errors, so a table missing from an older file does not
		// stop the drops after it.
		TableUtils.dropTable(connectionSource, BotNames.class, true);
		TableUtils.dropTable(connectionSource, Conversation.class, true);
		TableUtils.dropTable(connectionSource, ConversationSentenceMapping.class, true);
 		TableUtils.dropTable(connectionSource, Goal.class, true); 
		TableUtils.dropTable(connectionSource, Learning.class, true);
		TableUtils.dropTable(connectionSource, Sentence.class, true);
		TableUtils.dropTable(connectionSource, TargetText.class, true);
		TableUtils.dropTable(connectionSource, SentenceResponse.class, true);
	}

	/**
	 * Each DAO getter builds its DAO on the first call and caches it in its field; the cached DAOs
	 * are dropped in close.
	 */
	public Dao<Sentence, Integer> getSentenceDao() throws SQLException {
		if (sentenceDao == null) {
			sentenceDao = getDao(Sentence.class);
		}
		return sentenceDao;
	}
	public Dao<Conversation, Integer> getConversationDao() throws SQLException {
		if (conversationDao == null) {
			conversationDao = getDao(Conversation.class);
		}
		return conversationDao;
	}

	public Dao<Goal, Integer> getGoalDao() throws SQLException {
		if (goalDao == null) {
			goalDao = getDao(Goal.class);
		}
		return goalDao;
	}
	public Dao<SentenceResponse, Integer> getSentenceResponseDao() throws SQLException {
		if (sentenceResponseDao == null) {
			sentenceResponseDao = getDao(SentenceResponse.class);
		}
		return sentenceResponseDao;
	}
	public Dao<Learning, Integer> getLearningDao() throws SQLException {
		if (learningDao == null) {
			learningDao = getDao(Learning.class);
		}
		return learningDao;
	}
	public Dao<TargetText, Integer> getTargetTextDao() throws SQLException {
		if (targetTextDao == null) {
			targetTextDao = getDao(TargetText.class);
		}
		return targetTextDao;
	}

	public Dao<User, Integer> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}
	public Dao<BotNames, Integer> getBotNamesDao() throws SQLException {
		if (botNamesDao == null) {
			botNamesDao = getDao(BotNames.class);
		}
		return botNamesDao;
	}
	public Dao<Event, Integer> getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = getDao(Event.class);
		}
		return eventDao;
	}
	public Dao<ConversationSentenceMapping, Integer> getConversationSentenceMappingDao() throws SQLException {
		if (conversationSentenceMappingDao == null) {
			conversationSentenceMappingDao = getDao(ConversationSentenceMapping.class);
		}
		return conversationSentenceMappingDao;
	}

	
	public Dao<ConversationResult, Integer> getConversationResultDao() throws SQLException{
		if(conversationResultDao == null){
			conversationResultDao = getDao(ConversationResult.class);
		}
		return conversationResultDao;
	}
	public Dao<SentenceResult, Integer> getSentenceResultDao() throws SQLException{
		if(sentenceResultDao == null){
			sentenceResultDao = getDao(SentenceResult.class);
		}
		return sentenceResultDao;
	}
	
	public Dao<AudioFilePath, Integer> getAudioFilePathDao() throws SQLException {
		if (audioFilePathDao == null) {
			audioFilePathDao = getDao(AudioFilePath.class);
		}
		return audioFilePathDao;
	}

	/**
	 * Replaces the cached AudioFilePath DAO, so later getAudioFilePathDao calls return the one
	 * given here.
	 */
	public void setAudioFilePathDao(Dao<AudioFilePath, Integer> audioFilePathDao) {
		this.audioFilePathDao = audioFilePathDao;
	}

	/**
	 * Close the database connections and clear the cached DAOs.
	 */
	@Override
	public void close() {
		// After the superclass closes the connections, the listed DAO fields are nulled so their
		// getters build new DAOs on the next call.
		super.close();
		sentenceDao = null;
		conversationDao = null;
		goalDao = null;
		learningDao = null;
		sentenceResponseDao = null;
		targetTextDao = null;
		userDao = null;
		conversationSentenceMappingDao = null;
		eventDao = null;

	}
	/**
	 * Gives back the OpenHelperManager use taken in createDatabaseHelper, then clears the shared
	 * instance so the next getInstance call builds a new one.
	 */
	public static void releaseHelper() {

		if (sInstance != null) {
			// A helper that is already closed is not released again, though the shared reference
			// is still cleared.
			if (sInstance.isOpen())
				OpenHelperManager.releaseHelper();
			sInstance = null;
		}
	}

}
