package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A character that speaks in the conversations; the id is its index in
 * CharacterCatalog.characterNames.
 */
@DatabaseTable
public class BotNames
{
    @DatabaseField(id = true)
    int id;

    @DatabaseField
    String name;

    public BotNames() {
    }
}
