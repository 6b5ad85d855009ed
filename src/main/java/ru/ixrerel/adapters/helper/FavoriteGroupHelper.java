/*
 * Sections a mixed favourites list by kind of item, with a localized header for comments,
 * projects, tasks and employees. The selector already produces display text, so prepareHeaderValue
 * passes it through unchanged.
 */
package ru.ixrerel.adapters.helper;

import android.content.res.Resources;

import ru.ixrerel.R;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;

public class FavoriteGroupHelper extends GroupHelper<BaseIdModel, String> {
    public FavoriteGroupHelper(int cursorLength, final Resources resources) {
        super(cursorLength, new ISelector<BaseIdModel, String>() {
            @Override
            public String get(BaseIdModel object) {
                // Any other model type maps to "", and adjacent items of such types fall into one
                // section with an empty header.
                return object instanceof Comment ? resources.getString(R.string.header_comments) :
                        object instanceof Project ? resources.getString(R.string.header_projects) :
                                object instanceof Task ? resources.getString(R.string.header_tasks) :
                                        object instanceof Employee ? resources.getString(R.string.header_employees) : "";
            }
        });
    }

    @Override
    protected String prepareHeaderValue(String fieldValue) {
        return fieldValue;
    }
}
