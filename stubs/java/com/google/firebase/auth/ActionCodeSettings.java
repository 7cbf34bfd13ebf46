// Stand-in for Firebase Auth's ActionCodeSettings (no registry serves firebase-auth): the settings of a sign-in link mail.
package com.google.firebase.auth;

public class ActionCodeSettings {

    /**
     * Unlike Firebase's class, which has getUrl and canHandleCodeInApp, this stub gives no getter
     * for these.
     */
    private final String url;
    private final boolean handleCodeInApp;

    private ActionCodeSettings(Builder builder) {
        this.url = builder.url;
        this.handleCodeInApp = builder.handleCodeInApp;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String url;
        private boolean handleCodeInApp;

        private Builder() {
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            this.handleCodeInApp = handleCodeInApp;
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings(this);
        }
    }
}
