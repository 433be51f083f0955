package com.server.auditor.ssh.client.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database that sync fills: groups (title as JSON, encrypted when encryption is on), the hosts
 * in them and the team's members.
 */
class SharedDatabase(context: Context) : SQLiteOpenHelper(context, "shared.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, " +
                "parent_group_id INTEGER REFERENCES groups(_id), is_shared INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER REFERENCES groups(_id))")
        db.execSQL("CREATE TABLE team_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
