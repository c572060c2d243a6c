// Stand-in for Play services Google+ (obfuscated name of com.google.android.gms.plus.model.people.Person, as the
// callers write it). A local account has no profile image.
package com.google.android.gms.plus.a.a;

public class a {
    private final String displayName;
    private final Image image;

    public a(String displayName) {
        this.displayName = displayName;
        this.image = null;
    }

    /** hasImage() */
    public boolean e() {
        return image != null;
    }

    /** getImage() */
    public Image d() {
        return image;
    }

    /** Person.Image */
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        /** getUrl() */
        public String d() {
            return url;
        }
    }
}
