/*
 * Stand-in for the Helpshift SDK (a customer support service that can't be had here): the options a
 * support page is opened with; here only the custom metadata.
 */
package com.helpshift.support;

public class ApiConfig {
    final Metadata customMetadata;

    private ApiConfig(Builder builder) {
        this.customMetadata = builder.customMetadata;
    }

    public static class Builder {
        private Metadata customMetadata;

        public Builder setCustomMetadata(Metadata metadata) {
            this.customMetadata = metadata;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
