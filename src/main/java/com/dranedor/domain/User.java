/*
 * Holds a user's email, first name and last name, set once by the constructor and only read
 * afterwards, since the class has no setters.
 */
package com.dranedor.domain;

/**
 * A signed-in user of the site.
 */
public class User {

    private String email;
    private String firstName;
    private String lastName;

    public User(String email, String firstName, String lastName) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
