package mail;

/** Failures of requests that send the client a document by e-mail. */
public final class MailErrors {

    private MailErrors() {
    }

    /** The client has no e-mail address to send to. */
    public static class NoMailException extends Exception {

        public NoMailException(String message) {
            super(message);
        }
    }
}
