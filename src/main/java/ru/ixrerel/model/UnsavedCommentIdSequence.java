package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Хранилище последовательности локальных id для сохранения очереди операций
 */
public class UnsavedCommentIdSequence extends BaseIdModel {

    /**
     * The next local id to hand out. It starts at 0 in a newly created row.
     */
    @DatabaseField
    private int nextId;

    public UnsavedCommentIdSequence() {
    }

    public int getNextId() {
        return nextId;
    }

    public void setNextId(int next) {
        this.nextId = next;
    }
}
