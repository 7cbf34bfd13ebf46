package app.feedback;

/**
 * The ways a client can reach the taxi company from the feedback screen; NONE is an item not yet
 * bound to a way.
 */
public enum FeedbackType {
    PHONE,
    MAIL,
    WHATSAPP,
    VIBER,
    VK,
    TELEGRAM,
    OK,
    INSTAGRAM,
    FACEBOOK,
    SITE,
    MAX,
    NONE
}
