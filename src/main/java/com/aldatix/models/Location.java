/*
 * Realm-persisted location samples, serialized as one batch by getJson into an object whose "logs"
 * array holds lat, lon and dt for each stored row.
 */
package com.aldatix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends RealmObject {

    public Double lon;
    public Double lat;
    public String date;

    public static JSONObject getJson(Realm db) throws JSONException {
        JSONObject jsonObject = new JSONObject();


        JSONArray jsonArray = new JSONArray();
        RealmResults<Location> locations = db.where(Location.class).findAll();
        // An empty table throws NullPointerException instead of returning an object, so callers
        // must handle that case.
        if (locations.size() > 0) {
            for (int i = 0; i < locations.size(); i++) {
                JSONObject location = new JSONObject();
                location.put("lat", locations.get(i).lat);
                location.put("lon", locations.get(i).lon);
                location.put("dt", locations.get(i).date);
                jsonArray.put(location);
            }
            jsonObject.put("logs", jsonArray);
        } else
            throw new NullPointerException();

        return jsonObject;
    }
}
