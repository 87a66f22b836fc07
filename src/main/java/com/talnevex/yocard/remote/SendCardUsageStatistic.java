/*
 * Reports card usage events to the server. For each StatEntry it sends one object with the card's
 * server id and two parallel arrays: event codes under "EventsId" and the matching dates under
 * "Dates". Both arrays are appended in the same loop pass, which keeps them in step. Any reply
 * reaching parseJson counts as success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.StatEntry;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.util.DateTools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCardUsageStatistic extends BaseRequest<Boolean> {
    private User user;
    private List<StatEntry> statisticList;

    public SendCardUsageStatistic(User user, List<StatEntry> statList) {
        super("sendcardusagestatistic", "SendCardUsageStatisticResult");
        this.user = user;
        statisticList = statList;
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        final JSONArray stat = new JSONArray();
        for (StatEntry cardStat : statisticList) {
            final JSONObject newStat = new JSONObject();
            newStat.put("CardId", cardStat.getServerId());
            final JSONArray statActions = new JSONArray();
            final JSONArray statDates = new JSONArray();
            List<StatEntry.StatEvent> events = cardStat.getEvents();
            // A card with events e1 at d1 and e2 at d2 gives EventsId [code of e1, code of e2] and
            // Dates [d1, d2]; an entry with no events still sends its CardId with two empty
            // arrays.
            for (StatEntry.StatEvent event : events) {
                statActions.put(event.event.code());
                statDates.put(DateTools.dateToJsonNet(event.date));
            }
            newStat.put("EventsId", statActions);
            newStat.put("Dates", statDates);
            stat.put(newStat);
        }
        json.put("statistic", stat);
        return json;
    }
}
