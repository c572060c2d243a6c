// Stand-in for the MoPub ad SDK: targeting keywords of one native request.
package com.mopub.nativeads;

/**
 * Keeps one request's two keyword strings, copied from its builder by build().
 */
public class RequestParameters {
    final String keywords;
    final String userDataKeywords;

    private RequestParameters(Builder builder) {
        keywords = builder.keywords;
        userDataKeywords = builder.userDataKeywords;
    }

    public static class Builder {
        private String keywords;
        private String userDataKeywords;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder userDataKeywords(String userDataKeywords) {
            this.userDataKeywords = userDataKeywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
