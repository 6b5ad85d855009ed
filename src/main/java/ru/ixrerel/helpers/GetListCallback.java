/*
 * Collects every value passed to run into the public list, in call order, for reading afterwards.
 */
package ru.ixrerel.helpers;

import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.api.exception.ApiException;

public class GetListCallback<T> implements Callback<T> {

    public final List<T> list = new ArrayList<>();

    @Override
    public void run(T param) throws ApiException {
        list.add(param);
    }
}
