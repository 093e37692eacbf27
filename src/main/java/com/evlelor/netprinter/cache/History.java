/*
 * Row type for the activity_history cache table, with static helpers that clear it, insert rows
 * and list them newest first through CacheDatabase.
 */
package com.evlelor.netprinter.cache;

import java.util.List;

@CacheDatabase.Table("activity_history")
public class History {
    @CacheDatabase.Column(primaryKey = true, value = "_id")
    public int id;
    @CacheDatabase.Column("activity")
    public String activity;
    @CacheDatabase.Column("event")
    public String event;
    @CacheDatabase.Column("createTime")
    public long createTime;

    static {
        // Runs once when the class first initializes, so each process empties the table before its
        // first insert.
        History.clear();
    }

    public static void clear(){
        CacheDatabase.delete(History.class);
    }

    public static void insert(History history){
        CacheDatabase.insert(history);
    }

    public static List<History> query(){
        return CacheDatabase.queryList(History.class, null,"order by createTime desc");
    }


}
