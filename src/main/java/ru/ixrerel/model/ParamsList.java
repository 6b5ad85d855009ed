/*
 * An ordered list of string key/value pairs used as POST parameters, where duplicates are allowed
 * and insertion order is kept. toString joins them as "key: value" with ", ", so ("Id","5")
 * followed by ("Name","x") gives "Id: 5, Name: x".
 */
package ru.ixrerel.model;

import android.util.Pair;

import java.util.ArrayList;

import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.CollectionUtils;

public class ParamsList extends ArrayList<Pair<String, String>> {

    public void add(String key, String value) {
        add(new Pair<String, String>(key, value));
    }

    @Override
    public String toString() {
        return CollectionUtils.mapAndJoin(this, ", ", new ISelector<Pair<String, String>, String>() {
            @Override
            public String get(Pair<String, String> pair) {
                return pair.first + ": " + pair.second;
            }
        });
    }

}
