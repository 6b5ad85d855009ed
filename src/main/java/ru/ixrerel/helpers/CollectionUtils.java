/*
 * Static helpers that map, join and filter collections through selector objects.
 */
package ru.ixrerel.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.api.utils.ISelectorEx;

public class CollectionUtils {
	public static String join(String delim, String... strings) {
		return join(delim, Arrays.asList(strings));
	}

	/**
	 * Both map overloads drop null results, so the output can be shorter than the input; this
	 * overload lets the selector throw ApiException.
	 */
	public static <T1, T2> List<T2> map(Iterable<T1> collection, ISelectorEx<T1, T2> selector) throws ApiException {
		List<T2> result = new ArrayList<T2>();
		for (T1 obj : collection) {
			T2 selected = selector.get(obj);
			if (selected != null)
				result.add(selected);
		}
		return result;
	}

	public static <T1, T2> List<T2> map(Iterable<T1> collection, ISelector<T1, T2> selector) {
		List<T2> result = new ArrayList<T2>();
		for (T1 obj : collection) {
			T2 selected = selector.get(obj);
			if (selected != null)
				result.add(selected);
		}
		return result;
	}

	public static <T> String mapAndJoin(Iterable<T> items, String delim, ISelector<T, String> selector) {
		return join(delim, map(items, selector));
	}

	/**
	 * Appends the delimiter after every string and then trims the last one. For delim ", " with
	 * "a" and "b" it builds "a, b, " and cuts two characters to give "a, b"; no strings gives "".
	 */
	public static String join(String delim, Iterable<String> strings) {
		StringBuilder sb = new StringBuilder();
		for(String str: strings) {
			sb.append(str).append(delim);
		}
		if(sb.length() > 0)
			sb.delete(sb.length() - delim.length(), sb.length());
		return sb.toString();
	}
	
	/**
	 * Matches are gathered first and removed in a second pass, because removing from the list
	 * while iterating it would make the iterator throw ConcurrentModificationException.
	 */
	public static <T> void remove(List<T> list, ISelector<T, Boolean> select){
		List<T> deleted = new ArrayList<T>();
		Iterator<T> iter = list.iterator();
        while (iter.hasNext()) {
	        T item = iter.next();
	        if(select.get(item))
		        deleted.add(item);
        }
        iter = deleted.iterator();
        while (iter.hasNext()){
	        T item2 = iter.next();
            list.remove(item2);
        }
	}
}
