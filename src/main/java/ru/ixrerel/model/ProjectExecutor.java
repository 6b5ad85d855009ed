/*
 * Tags a project–employee link as an executor, and Project parses it into its executors list.
 */
package ru.ixrerel.model;

public class ProjectExecutor extends ProjectEmployeeLink {
}
