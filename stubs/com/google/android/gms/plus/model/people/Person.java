// Stand-in for Play services Google+ (com.google.android.gms.plus.model.people.Person). A local account has no
// profile image.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String displayName;
    private final Image image;

    public Person(String displayName) {
        this.displayName = displayName;
        // Always null here, so hasImage is false, unlike real profiles.
        this.image = null;
    }

    public boolean hasImage() {
        return image != null;
    }

    public Image getImage() {
        return image;
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
