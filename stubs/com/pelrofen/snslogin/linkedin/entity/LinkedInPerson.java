/*
 * Stand-in for the sign-in library's LinkedIn person (com.pelrofen.snslogin.linkedin.entity),
 * which isn't in the tree: one member from a people search.
 */
package com.pelrofen.snslogin.linkedin.entity;

public class LinkedInPerson {
    public String id;
    public String firstName;
    public String lastName;
    public String headline;
}
