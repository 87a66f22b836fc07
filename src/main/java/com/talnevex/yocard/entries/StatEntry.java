/*
 * Groups statistic events under one record identified by a local dbId and a serverId; addEvent
 * appends a StatEvent in call order to the list that getEvents returns live.
 */
package com.talnevex.yocard.entries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatEntry {

    private final int dbId;
    private final int serverId;
    private List<StatEvent> events;

    public StatEntry(int dbId, int serverId) {
        this.dbId = dbId;
        this.serverId = serverId;
        events = new ArrayList<>();
    }

    public List<StatEvent> getEvents() {
        return events;
    }

    public int getDbId() {
        return dbId;
    }

    public int getServerId() {
        return serverId;
    }

    public void addEvent(BaseStat.Events eventType, Calendar date) {
        events.add(new StatEvent(eventType, date));
    }

    /**
     * Inner, not static, so a StatEvent is created through a StatEntry instance and keeps a
     * reference to it.
     */
    public class StatEvent {
        public final BaseStat.Events event;
        public final Calendar date;

        public StatEvent(BaseStat.Events event, Calendar date) {
            this.event = event;
            this.date = date;
        }
    }
}
