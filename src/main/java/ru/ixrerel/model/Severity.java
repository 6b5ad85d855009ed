package ru.ixrerel.model;

import android.content.Context;

import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.Format;

/** Класс, содержащий информацию о приоритетности: срочно/не срочно */
@DatabaseTable(tableName = "severity")
public class Severity extends BaseIdNameModel {

    /**
     * Определиться с выбранным значением приоритета
     * @param context context
     * @param severityNames список приоритетов
     * @param isUrgent если true, то указать определенный приоритет
     * @return индекс определенного приоритета в severityNames
     */
    public static int findSeverityIndex(Context context, List<String> severityNames, boolean isUrgent) {
        // Looks up the localized urgent or non-urgent label. The match ignores case.
        int index = tryFindIndex(context, severityNames, isUrgent ? R.string.deadline_fire : R.string.deadline_not_fire);
        // Falls back first to the non-urgent default, then to 0. The result is 0 even for an empty
        // list, so check the list's size before indexing it.
        if (index == -1) {
            index = getDefaultSeverityIndex(context, severityNames);
            if (index == -1) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Определить используемый по умолчанию приоритет из списка severityNames
     * @param context context
     * @param severityNames список приоритетов
     * @return индекс приоритета из severityNames
     */
    public static int getDefaultSeverityIndex(final Context context, List<String> severityNames) {
        // Here the non-urgent label is the default. Returns -1 when it is not in the list.
        return tryFindIndex(context, severityNames, R.string.deadline_not_fire);
    }

    /**
     * Определиться с выбранным значением приоритета
     * @param context context
     * @param severityNames список приоритетов
     * @param severityName выбранный приоритет
     * @return индекс приоритета в severityNames
     */
    public static int findSeverityIndex(Context context, List<String> severityNames, String severityName) {
        // Uses the same fallback order as the boolean overload: the given name, then the
        // non-urgent default, then 0.
        int index = tryFindIndex(severityNames, severityName);
        if (index == -1) {
            index = getDefaultSeverityIndex(context, severityNames);
            if (index == -1) {
                index = 0;
            }
        }
        return index;
    }

    private static int tryFindIndex(Context context, List<String> severityNames, int resourceId) {
        return tryFindIndex(severityNames, context.getString(resourceId));
    }

    /**
     * Найти индекс элемента в списке
     * @param severityNames список приоритетов
     * @param severityName искомое имя приоритета
     * @return индекс найденого приоритета в списке
     */
    private static int tryFindIndex(List<String> severityNames, String severityName) {
        // The first match wins, so later duplicates are never returned. A null element throws
        // NullPointerException. A null severityName matches nothing.
        for (int i = 0; i < severityNames.size(); i++) {
            if (severityNames.get(i).equalsIgnoreCase(severityName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Определить приоритет из списка
     *
     * @param context     контекст
     * @param severities  список приоритетов
     * @param isUrgent urgency
     * @return индекс определенного приоритета в списке
     */
    public static int findSeverityIndexInList(Context context, List<Severity> severities, boolean isUrgent) {
        // The index found in this name list is used against severities, so the mapped list must
        // keep the same order and length.
        List<String> severityNames = CollectionUtils.map(severities, new ISelector<Severity, String>() {
            @Override
            public String get(Severity object) {
                String severityName = object.getName();
                severityName = Format.capitalizeFirstLetter(severityName);
                return severityName;
            }
        });
        return findSeverityIndex(context, severityNames, isUrgent);
    }

}
