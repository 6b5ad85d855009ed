/*
 * Stores one access right as three integer columns, a right type, a subject type and a subject id,
 * mapped to the database by ORMLite field annotations. The RightType constructor keeps only the
 * integer form of the enum.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/** Права доступа сотрудника на выполнение операций по отношению к проекту, сотруднику, задаче и т.д */
public class StaticRight extends BaseIdModel {
    public static final String COLUMN_RIGHT_TYPE = "rightType";
    public static final String COLUMN_SUBJECT_TYPE = "subjectType";
    public static final String COLUMN_SUBJECT_ID = "subjectId";

    @DatabaseField(columnName = COLUMN_RIGHT_TYPE)
    private int rightType;

    @DatabaseField(columnName = COLUMN_SUBJECT_TYPE)
    private int subjectType;

    @DatabaseField(columnName = COLUMN_SUBJECT_ID)
    private int subjectId;

    public StaticRight() {
    }

    /**
     * Subject type and subject id stay 0 here until the setters fill them.
     */
    public StaticRight(RightType rightType) {
        this.rightType = rightType.toInt();
    }

    public int getRightType() {
        return rightType;
    }

    public void setRightType(int rightType) {
        this.rightType = rightType;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(int subjectType) {
        this.subjectType = subjectType;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }
}
