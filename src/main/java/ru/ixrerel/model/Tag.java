/*
 * Tag model holding only the inherited id and name.
 */
package ru.ixrerel.model;

public class Tag extends BaseIdNameModel {
}
