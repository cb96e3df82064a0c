/*
 * Stand-in for Firebase's FirebaseOptions (Firebase needs Play services, which no machine here has):
 * the settings that FirebaseApp.initializeApp is given.
 */
package com.google.firebase;

public final class FirebaseOptions
{
    private FirebaseOptions()
    {
    }

    public static final class Builder
    {
        private String gcmSenderId;
        private String databaseUrl;
        private String projectId;
        private String storageBucket;
        private String applicationId;
        private String apiKey;

        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setDatabaseUrl(String value) { databaseUrl = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setStorageBucket(String value) { storageBucket = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }

        public FirebaseOptions build()
        {
            // Drops every setting and checks none; Firebase's build requires applicationId and
            // apiKey.
            return new FirebaseOptions();
        }
    }
}
