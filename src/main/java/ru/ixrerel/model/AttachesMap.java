/*
 * Groups attachments by the id of the comment they belong to, so each comment id maps to its
 * attachments in iteration order.
 */
package ru.ixrerel.model;

import java.util.ArrayList;
import java.util.HashMap;

public class AttachesMap extends HashMap<Integer, ArrayList<Attach>> {

    public AttachesMap(final Iterable<Attach> attaches) {
        super();                
        // A null iterable leaves the map empty, and attachments with no comment are skipped.
        if(attaches!=null) {
            for(Attach attach: attaches) {
                if(attach.getComment()!=null) {
                    Integer commentId = attach.getComment().getId();
                    // Example: A and C on comment 5 and B with no comment give {5: [A, C]}; a key
                    // mapped to null gets a fresh one-element list.
                    if(this.containsKey(commentId)) {
                        Object attachList = this.get(commentId);
                        final ArrayList<Attach> commentAttachedList = (ArrayList<Attach>) attachList;
                        if(commentAttachedList!=null) {
                            commentAttachedList.add(attach);
                        } else {
                            this.put(commentId, createCommentAttachesList(attach));
                        }                    }   else {
                        this.put(commentId, createCommentAttachesList(attach));
                    }
                }
            }
        }
    }

    private ArrayList<Attach> createCommentAttachesList(Attach attach) {
        final ArrayList<Attach> commentAttachedList = new ArrayList<Attach>();
        commentAttachedList.add(attach);
        return commentAttachedList;
    }
}
