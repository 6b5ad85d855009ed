/*
 * Reads tags from the database and resolves tag names for a task or project out of link
 * collections the caller has already loaded. getAllTags builds the id-to-name map that findTags
 * takes, so a caller can load tags and links once and name the tags of many items without further
 * queries.
 */
package ru.ixrerel.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixrerel.model.BaseTagLink;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Tag;
import ru.ixrerel.model.TaskTag;

public class TagDaoHelper extends BaseDaoHelper {

    /**
     * All stored tags, by id.
     */
    public static Map<Integer, String> getAllTags(DatabaseHelper dbHelper) {
        Map<Integer, String> tags = new HashMap<Integer, String>();
        for (Tag tag : dbHelper.getTagDao().queryForAll()) {
            tags.put(tag.getId(), tag.getName());
        }
        return tags;
    }

    public static Set<Integer> getAllTagIds(DatabaseHelper dbHelper) {
        // Copying into a HashSet drops any repeated id and gives quick contains checks.
        return new HashSet<Integer>(getIds(dbHelper.getTagDao()));
    }

    /**
     * Names of the tags linked to this task or project: task links are searched for a task,
     * project links for a project. Links to tags missing from tags are skipped.
     */
    public static List<String> findTags(BaseTaskProject taskProject, Collection<TaskTag> taskTags,
                                        Collection<ProjectTag> projectTags, Map<Integer, String> tags) {
        // Only one of the two collections is ever read, so the other may be null.
        Collection<? extends BaseTagLink> links = taskProject.isProject() ? projectTags : taskTags;
        List<String> names = new ArrayList<String>();
        // A null map or a null chosen collection yields an empty list instead of an error.
        if (links != null && tags != null) {
            for (BaseTagLink link : links) {
                // Links without a tag are passed over; the names come out in the order of the link
                // collection, e.g. links to tags 5 then 7 give the name under 5 first.
                if (link.getLinkedTaskOrProjectId() == taskProject.getId() && link.getTag() != null) {
                    String name = tags.get(link.getTag().getId());
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }
}
