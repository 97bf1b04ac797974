package com.uservoice.uservoicesdk;

/**
 * Stand-in for the UserVoice feedback SDK's settings, which no registry here serves: the site and
 * the identified user.
 */
public class Config {
    private final String site;
    private String email;
    private String name;

    public Config(String site) {
        this.site = site;
    }

    public void identifyUser(String email, String name, String guid) {
        this.email = email;
        this.name = name;
    }

    public String getSite() {
        return site;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
