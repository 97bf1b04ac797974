package uk.ac.raltanor.mysurrey;

/**
 * Centralised place for constants
 */
public interface CLConstants {

    // URL for the API
    public static final String MYSURREY_API_URL = "https://portal.example/api/API.php";

    // SQLite Database Name
    public static final String MYSURREY_DATABASE = "mysurrey-db";

    // Google Cloud Messaging Project Number
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // The number of days before the login session is considered to have timed out, and the user must relogin.
    public static final Integer LOGIN_SESSION_TIMEOUT_DAYS = 14;

    // University social networks
    public static final String UNI_SOCIAL_TWITTER = "http://twitter.com/ExampleUni";
    /**
     * The social links are full URLs, each kept exactly as the link it should open.
     */
    public static final String UNI_SOCIAL_FACEBOOK = "http://www.facebook.com/exampleuni";
    public static final String UNI_SOCIAL_INSTAGRAM = "http://instagram.com/exampleuni";
    /**
     * The '+' here is a literal part of the profile path. It is not an encoded space.
     */
    public static final String UNI_SOCIAL_GOOGLEPLUS = "https://plus.google.com/+exampleuni";
    public static final String UNI_SOCIAL_PINTEREST = "http://uk.pinterest.com/exampleuni/";
    public static final String UNI_SOCIAL_YOUTUBE = "http://www.youtube.com/user/ExampleUni";
    /**
     * The map link passes its search term in the q query parameter. In that parameter, '+' stands
     * for a space.
     */
    public static final String UNI_SOCIAL_MAP = "http://maps.apple.com/?q=AB1+2CD";

    // UserVoice URL
    public static final String USERVOICE_URL = "exampleuni.uservoice.com";

}
