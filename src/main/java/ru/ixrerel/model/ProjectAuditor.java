/*
 * Tags a project–employee link as an auditor, and Project parses it into its auditors list.
 */
package ru.ixrerel.model;

public class ProjectAuditor extends ProjectEmployeeLink {
}
