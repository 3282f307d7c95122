package com.torrenia.englishdost2.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Static main class that generates the ormlite_config.txt file associated with the database.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil
{
    /**
     * Writes the ORMLite table configuration file
     */
    public static void main(String[] args) throws IOException, SQLException {
        // Run as a standalone program, not in the app. Rerun after any @DatabaseField change so
        // the config matches the classes.
        writeConfigFile("ormlite_config.txt");
    }
}
